package com.cytelor.marmalade.s3eAbsGooglePlayBilling.util;

/**
 * The outcome of an in-app billing operation: the store's response code (0 is success) and a
 * message for the log.
 */
public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public boolean isSuccess()
	{
		// Only 0 is success. USER_CANCELED, code 1, is a failure like any other.
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + mResponse + " " + mMessage;
	}
}

/*
 * Stand-in for Google+'s PlusShare: builds the intent of the Google+ share screen.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PlusShare
{
    public static final String PLUS_PACKAGE = "com.google.android.apps.plus";
    public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";

    public static class Builder
    {
        private final Intent mIntent = new Intent(Intent.ACTION_SEND).setPackage(PLUS_PACKAGE);

        public Builder(Context context)
        {
        }

        public Builder setType(String mimeType)
        {
            mIntent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text)
        {
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentUrl(Uri uri)
        {
            mIntent.putExtra(EXTRA_CONTENT_URL, uri.toString());
            return this;
        }

        public Intent getIntent()
        {
            return mIntent;
        }
    }
}

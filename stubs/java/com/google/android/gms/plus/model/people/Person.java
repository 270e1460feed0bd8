/*
 * Stand-in for Google+'s Person: someone in the signed-in user's circles.
 */
package com.google.android.gms.plus.model.people;

/**
 * A plain class built from an id, a name and an image URL here, while in the library Person and
 * Image are interfaces.
 */
public class Person
{
    public static class Image
    {
        private final String mUrl;

        Image(String url)
        {
            mUrl = url;
        }

        public boolean hasUrl()
        {
            return mUrl != null;
        }

        public String getUrl()
        {
            return mUrl;
        }
    }

    private final String mId;
    private final String mName;
    private final String mImageUrl;

    /** imageUrl may be null: the person has no image. */
    public Person(String id, String name, String imageUrl)
    {
        mId = id;
        mName = name;
        mImageUrl = imageUrl;
    }

    public String getId()
    {
        return mId;
    }

    public String getDisplayName()
    {
        return mName;
    }

    public boolean hasImage()
    {
        return mImageUrl != null;
    }

    public Image getImage()
    {
        return mImageUrl != null ? new Image(mImageUrl) : null;
    }
}

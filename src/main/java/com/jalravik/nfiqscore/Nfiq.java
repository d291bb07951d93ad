/*
 * Scores a raw image through a native method, first checking the Setup's activation state and the
 * image's size. The constructor loads the native library, which getNfiq needs; iGetNfiqValue
 * returns the native result or one of the negative codes.
 */
package com.jalravik.nfiqscore;

import android.content.Context;
import android.util.Log;

import com.cynevio.api.Setup;

public class Nfiq
{
	private Setup gSetup;
	public final static int INVALID_DEVICE_SDK = -14;
	public final static int INVALID_IMAGE_INPUTS = -13;
	public final static int INVALID_IMAGE_DATA = -12;
	public final static int FAILURE = -11;
	private Context m_context;

    public Nfiq(Context appcontext, Setup setup)
    {
        m_context = appcontext;
        gSetup = setup;
        System.loadLibrary("MorphoNfiq");
    }

    /**
     * Each pass sets the prefix to itself, the padding, then itself again; e.g. "7", "0", size 4
     * gives prefixes "0" then "000", returning "0007".
     */
    private String padLeft(String string, String padding, int size)
    {
        String str = "";
        while ((str + string).length() < size)
            str = str + padding + str;
        return str + string;
    }

    private native int getNfiq(byte[] image, int width, int height, int bitDepth, int resolution);

    public int iGetNfiqValue(byte[] bRawImage, int iWidth, int iHeight)
    {
    	// Stays INVALID_IMAGE_DATA when the image is null or not 256x400.
    	int iNfiqValue = INVALID_IMAGE_DATA;
    	if (!gSetup.isLibActivated())
    	{
    		Log.d("Prowess NFIQ", "SDK is NOT activated ");
    		iNfiqValue = INVALID_DEVICE_SDK;
    	}
    	else
    	{
    		Log.d("Prowess NFIQ", "SDK is activated ");
    		// Only 256x400 images are accepted; the raw buffer carries a 12-byte header
    		if ((bRawImage != null) && (iWidth == 256) && (iHeight == 400))
    		{
    			try
    			{
    				// 256*400 = 102400, so the buffer must hold exactly 102412 bytes.
    				if (bRawImage.length - 12 != iWidth*iHeight)
    				{
    					iNfiqValue = INVALID_IMAGE_INPUTS;
    				}
    				else
    				{
    					// The whole buffer goes to the native method, header included, with bit
    					// depth 8 and resolution 500.
    					iNfiqValue = getNfiq(bRawImage, iWidth, iHeight, 8, 500);
    				}
    			}
    			catch (Exception e)
    			{
    				Log.e("Nfiq", "Class name :-Nfiq, Method Name:-getNfiqValue", e);
    				e.printStackTrace();
    				iNfiqValue = FAILURE;
    			}
    		}
    	}
    	return iNfiqValue;
    }
}

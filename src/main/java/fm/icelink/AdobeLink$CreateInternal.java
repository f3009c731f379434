/*
 * Bridges an AIR native call to Link.createInternal. It reads a JSON argument string and two
 * callback ids from the incoming arguments, and wraps the context and ids in success and error
 * callbacks.
 */
package fm.icelink;

import fm.Log;

class AdobeLink$CreateInternal implements com.adobe.fre.FREFunction
{
	final AdobeLink adobeLink;
	AdobeLink$CreateInternal(AdobeLink adobeLink) {
		this.adobeLink = adobeLink;
	}

	public com.adobe.fre.FREObject call(com.adobe.fre.FREContext context, com.adobe.fre.FREObject[] args)
	{
		try
		{
			// args needs at least three entries; fewer throws, and the catch below logs it.
			String jsonArgs = args[0].getAsString();
			CreateArgs _args = CreateArgs.fromJson(jsonArgs);

			final String successCallbackId = args[1].getAsString();
			final String errorCallbackId = args[2].getAsString();

			adobeLink.link.createInternal(_args,
				new AdobeLink$CreateInternal$1(this, context, successCallbackId),
				new AdobeLink$CreateInternal$2(this, context, errorCallbackId));
		}
		catch (Exception ex)
		{
			Log.error("Could not call Link.createInternal.", ex);
		}

		// The result is always null, so outcomes reach AIR only through the callback ids.
		return null;
	}
}

/*
 * Fills caller-supplied Argument2 holders with fixed defaults. The holders act as out parameters:
 * each method returns void and writes only through the holder's value field. setProtocolDefaults
 * builds the sink protocol list as one comma-separated string of ProtocolInfo entries and leaves
 * the source list empty. setRenderDefaults seeds seven instance and connection values in one call.
 * No state is kept between calls, so the methods can run in any order and any number of times, and
 * each call overwrites what the holders held.
 */
package com.hpplay.dlna;

import app.net.Argument2;

public class DefaultValues
{
	/**
	 * The render argument is neither stored nor read, so building this object has no side effects.
	 */
	DefaultValues(dlnaRender paramRender)
	{
	}

	/**
	 * Writes the text "0" rather than a number, because the holder is typed to String.
	 */
	public void setDefaultZero(Argument2<String> resultValue)
	{
		resultValue.value = "0";
	}

	/**
	 * Source gets an empty list, so nothing is advertised as sendable, and sink gets the full list
	 * of accepted formats. Each entry follows the UPnP ProtocolInfo form
	 * protocol:network:contentFormat:additionalInfo, with * as a wildcard. Entries are joined by
	 * commas with no spaces.
	 */
	public void setProtocolDefaults(Argument2<String> source, Argument2<String> sink)
	{
		source.value = "";

		// Only the first append omits the leading comma and every later one starts with it. The
		// finished string therefore has no leading or trailing separator, and splitting on commas
		// gives exactly one entry per append. A new entry added anywhere except first must keep
		// its leading comma.
		StringBuilder sinkProtocolsBuilder = new StringBuilder();

		// The DLNA entries come first. They pin a DLNA.ORG_PN profile in the fourth field instead
		// of a wildcard.
		sinkProtocolsBuilder.append("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM");
		sinkProtocolsBuilder.append(",http-get:*:audio/L16:DLNA.ORG_PN=LPCM");
		sinkProtocolsBuilder.append(",http-get:*:audio/mpeg:DLNA.ORG_PN=MP3");
		sinkProtocolsBuilder.append(",http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320");
		sinkProtocolsBuilder.append(",http-get:*:audio/3gpp:DLNA.ORG_PN=AAC_ISO_320");
		sinkProtocolsBuilder.append(",http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_PS_NTSC");
	    sinkProtocolsBuilder.append(",http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_PS_PAL");
	    sinkProtocolsBuilder.append(",http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=MPEG_TS_SD_EU");
	    sinkProtocolsBuilder.append(",http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_EU_ISO");
	    sinkProtocolsBuilder.append(",http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=MPEG_TS_SD_EU_T");
	    sinkProtocolsBuilder.append(",http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=MPEG_TS_SD_KO");
	    sinkProtocolsBuilder.append(",http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=MPEG_TS_SD_KO_T");
	    sinkProtocolsBuilder.append(",http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_KO_ISO");
	    sinkProtocolsBuilder.append(",http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=MPEG_TS_SD_NA");
	    sinkProtocolsBuilder.append(",http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_NA_ISO");
	    sinkProtocolsBuilder.append(",http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=MPEG_TS_SD_NA_T");
	    sinkProtocolsBuilder.append(",http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520");
		// This full wildcard entry accepts any content format with any extra info over http-get. A
		// control point matching against this list therefore finds every type acceptable. The
		// MIME-specific entries that follow are covered by it but are still listed by name.
		sinkProtocolsBuilder.append(",http-get:*:*:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/mpegurl:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/mpeg:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/mpeg3:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/mp3:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/mp4:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/basic:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/midi:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/ulaw:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/ogg:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/DVI4:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/G722:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/G723:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/G726-16:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/G726-24:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/G726-32:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/G726-40:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/G728:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/G729:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/G729D:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/G729E:*");


		sinkProtocolsBuilder.append(",http-get:*:audio/GSM:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/GSM-EFR:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/L8:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/L16:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/LPC:*");

		sinkProtocolsBuilder.append(",http-get:*:audio/MPA:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/PCMA:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/PCMU:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/QCELP:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/RED:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/VDVI:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/ac3:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/vorbis:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/speex:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/x-aiff:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/x-pn-realaudio:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/x-realaudio:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/x-wav:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/x-ms-wma:*");
		sinkProtocolsBuilder.append(",http-get:*:audio/x-mpegurl:*");
		sinkProtocolsBuilder.append(",http-get:*:application/x-shockwave-flash:*");
		sinkProtocolsBuilder.append(",http-get:*:application/ogg:*");
		sinkProtocolsBuilder.append(",http-get:*:application/sdp:*");
		sinkProtocolsBuilder.append(",http-get:*:image/gif:*");
		sinkProtocolsBuilder.append(",http-get:*:image/jpeg:*");
		sinkProtocolsBuilder.append(",http-get:*:image/ief:*");
		sinkProtocolsBuilder.append(",http-get:*:image/png:*");
		sinkProtocolsBuilder.append(",http-get:*:image/tiff:*");
		sinkProtocolsBuilder.append(",http-get:*:video/avi:*");
		sinkProtocolsBuilder.append(",http-get:*:video/mpeg:*");
		sinkProtocolsBuilder.append(",http-get:*:video/fli:*");
		sinkProtocolsBuilder.append(",http-get:*:video/flv:*");
		sinkProtocolsBuilder.append(",http-get:*:video/quicktime:*");
		sinkProtocolsBuilder.append(",http-get:*:video/vnd.vivo:*");
		sinkProtocolsBuilder.append(",http-get:*:video/vc1:*");
		sinkProtocolsBuilder.append(",http-get:*:video/ogg:*");
		sinkProtocolsBuilder.append(",http-get:*:video/mp4:*");
		sinkProtocolsBuilder.append(",http-get:*:video/BT656:*");
		sinkProtocolsBuilder.append(",http-get:*:video/CelB:*");
		sinkProtocolsBuilder.append(",http-get:*:video/JPEG:*");
		sinkProtocolsBuilder.append(",http-get:*:video/H261:*");
		sinkProtocolsBuilder.append(",http-get:*:video/H263:*");
		sinkProtocolsBuilder.append(",http-get:*:video/H263-1998:*");
		sinkProtocolsBuilder.append(",http-get:*:video/H263-2000:*");


		sinkProtocolsBuilder.append(",http-get:*:video/MPV:*");
		sinkProtocolsBuilder.append(",http-get:*:video/MP2T:*");
		sinkProtocolsBuilder.append(",http-get:*:video/MP1S:*");
		sinkProtocolsBuilder.append(",http-get:*:video/MP2P:*");
		sinkProtocolsBuilder.append(",http-get:*:video/BMPEG:*");

		sinkProtocolsBuilder.append(",http-get:*:video/x-ms-wmv:*");
		sinkProtocolsBuilder.append(",http-get:*:video/x-ms-avi:*");
		sinkProtocolsBuilder.append(",http-get:*:video/x-flv:*");
		sinkProtocolsBuilder.append(",http-get:*:video/x-fli:*");
		sinkProtocolsBuilder.append(",http-get:*:video/x-ms-asf:*");//아스프/Advanced Systems Format from Microsoft
		sinkProtocolsBuilder.append(",http-get:*:video/x-ms-asx:*"); //Advanced Stream Redirector(ASX) Metafile
		sinkProtocolsBuilder.append(",http-get:*:video/x-ms-wmx:*");
		sinkProtocolsBuilder.append(",http-get:*:video/x-ms-wvx:*");
		sinkProtocolsBuilder.append(",http-get:*:video/x-msvideo:*");


		// The holder receives one string of 96 comma-joined entries, built fresh on every call.
		sink.value = sinkProtocolsBuilder.toString();

	}

	/**
	 * Writes all seven holders unconditionally: instance and channel 0, an empty preset name,
	 * local URI "/", connection ID -1, source "Input" and status "OK". Every holder must be
	 * non-null, because each one is dereferenced to set its value field.
	 */
	public void setRenderDefaults(Argument2<Integer> instanceID, Argument2<Integer> channel, Argument2<String> presetName, Argument2<String> localURI, Argument2<Integer> connectID, Argument2<String> source, Argument2<String> connectionStatus)
	{
		instanceID.value = 0;
		channel.value = 0;
		presetName.value = "";
		localURI.value = "/";
		connectID.value = -1;
		source.value = "Input";
		connectionStatus.value = "OK";
	}
}

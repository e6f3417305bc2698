/*
 * Pairs each supported audio and video codec constant with a fixed slash-separated descriptor
 * string, which callers read through getName.
 */
package org.welrivel.utils.codec;

public enum Codec {

	//audio codecs
	speex_16000("speex/16000/1"),
	speex_8000("speex/8000/1"),
	speex_32000("speex/32000/1"),
	GSM("GSM/8000/1"),
	PCMU("PCMU/8000/1"),
	PCMA("PCMA/8000/1"),
	OPUS("opus/48000/1"),
	G729("G729/8000/1"),
	ISAC_16000("ISAC/16000/1"),
	ISAC_32000("ISAC/32000/1"),
	AMR("AMR/8000/1"),
	ILBC("ILBC/8000/1"),
	SILK_8000("SILK/8000/1"),
	SILK_12000("SILK/12000/1"),
	SILK_16000("SILK/16000/1"),
	SILK_24000("SILK/24000/1"),

	//video codecs
	H264("H264/97"),
	H263_1998("H263-1998/96"),
	VP8("VP8/102"),
	;

	private String name;

	Codec(String name){
		this.name = name;
	}

	/**
	 * Returns the descriptor string, such as "opus/48000/1" for OPUS, not the enum constant's own
	 * name.
	 */
	public String getName() {
		return name;
	}

}

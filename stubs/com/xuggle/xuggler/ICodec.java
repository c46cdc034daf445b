// Stand-in for com.xuggle.xuggler.ICodec (Xuggler, not served by Maven Central): only the codec ids
// that callers name.
package com.xuggle.xuggler;

public interface ICodec {
	enum ID {
		CODEC_ID_MPEG4
	}
}

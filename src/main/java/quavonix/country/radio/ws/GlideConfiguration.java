/*
 * A Glide module that asks Glide to decode images as ARGB_8888 and registers no extra components.
 */
package quavonix.country.radio.ws;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
	
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Decode images as ARGB_8888
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty: no custom loaders or decoders are added.
	 */
	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}

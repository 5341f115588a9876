package quavonix.country.radio.ws;

/** The styleables that AspectRatioImageView reads, declared in res/values/attrs.xml. */
final class ViewAttributes {

	static final class StyleableAttrs {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}

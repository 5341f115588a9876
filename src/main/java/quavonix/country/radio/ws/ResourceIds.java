package quavonix.country.radio.ws;

/** The styleables that the ScrimInsets layouts read, declared in res/values/attrs.xml. */
final class ResourceIds {

	static final class StyleableAttrs {
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}

package quavonix.country.radio.ws;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings a playlist shares with the expander that rebuilds it: its identity, owner and modes,
 * and the descriptive fields the playlist managers hand on to the expanded playlist. Playlist and
 * Playlist.PlaylistExpander both extend it (a class cannot extend its own nested class, so it is
 * not nested in Playlist).
 */
public class PlaylistSettings {

	public String id;
	public String name;
	public String ownerClassName;
	public Playlist.PlaylistSource source;
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	public String description, author, genre, category, language, artwork, website, attribution, copyright,
			version, info, url, type, tag, flags, ownerId, baseName, extras, metadata, attributes, options,
			parameters, settings, properties, maxSize, maxLabelSize, maxStoredFiles, defaultFile,
			defaultDescription, defaultTitle, defaultTrackType, position, offset, mode, modified, rootUrl,
			rootPath, incrementalFilenames, incrementalPaths;

	/** Copies every setting of the other one into this one. */
	void copySettings(PlaylistSettings other) {
		try {
			for (Field field : PlaylistSettings.class.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					field.set(this, field.get(other));
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** The settings as JSON, enums by name; null settings are left out. */
	JSONObject settingsToJson() throws JSONException {
		JSONObject json = new JSONObject();
		try {
			for (Field field : PlaylistSettings.class.getDeclaredFields()) {
				Object value = Modifier.isStatic(field.getModifiers()) ? null : field.get(this);
				if (value != null) {
					json.put(field.getName(), value instanceof Enum ? ((Enum<?>)value).name() : value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		return json;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void settingsFromJson(JSONObject json) throws JSONException {
		try {
			for (Field field : PlaylistSettings.class.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && json.has(field.getName())) {
					String value = json.getString(field.getName());
					field.set(this, field.getType().isEnum() ? Enum.valueOf((Class)field.getType(), value) : value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}
}

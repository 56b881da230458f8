/*
 * Loads a typed configuration from a JSON file bundled with the app. It tries the assets first and
 * the raw resources second, then parses the text with Gson using the subclass's type and its
 * optional deserializer. Each loader returns null when the file cannot be opened.
 */
package com.mitetia.sdk.configuration;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

public abstract class BaseConfigurationLoader<T> {
	/**
	 * These members are package-private, so subclasses must sit in this package. The name is a
	 * base name without an extension.
	 */
	abstract String getConfigurationFileName();
	abstract Type getConfigurationType();
	abstract JsonDeserializer<T> getDeserializer();
	abstract JsonSerializer<T> getSerializer();

	T loadFromConfigFile(Context context, String fileNameBase) {
		try {
			// The asset loader reports a missing file as null, so the raw resource is tried then.
			T configuration = this.loadFromConfigAsset(context, fileNameBase + ".json");
			// Assets are looked up by the base name plus .json. Raw resources are looked up by the
			// bare base name, because resource identifiers carry no extension.
			return configuration != null ? configuration : this.loadFromConfigResource(context, fileNameBase);
		} catch (IOException e) {
			String message = String.format("Configuration file, %s, not found", fileNameBase);
			Log.e("FORESEE_SDK_COMMON", message);
			return null;
		}
	}

	public T loadFromConfigResource(Context context, String filename) throws IOException {
		StringBuilder buf = new StringBuilder();
		Resources resources = context.getResources();
		InputStream fileStream = null;

		try {
			// getIdentifier returns 0 for an unknown name. openRawResource then throws
			// Resources.NotFoundException, which the outer catch turns into null.
			int res_id = context.getResources().getIdentifier(filename, "raw", context.getPackageName());
			fileStream = resources.openRawResource(res_id);

			BufferedReader fileReader = new BufferedReader(new InputStreamReader(fileStream));
			String readString = "";
			try {
				while ((readString = fileReader.readLine()) != null) {
					buf.append(readString);
					// Each line is rejoined with CRLF, which Gson treats as whitespace.
					buf.append("\r\n");
				}
			} catch (IOException e) {
				Log.e("FORESEE_SDK_COMMON", e.getMessage(), e);
				// This escapes both catches, because the outer catch handles only IOException and
				// NotFoundException. An IOException from close yields null instead.
				throw new RuntimeException("Error reading configuration file");
			} finally {
				fileStream.close();
			}
		}
		catch(IOException | Resources.NotFoundException e)
		{
			String message = String.format("Configuration file, %s, not found", filename);
			Log.e("FORESEE_SDK_COMMON", message);
			return null;
		}
		return this.loadFromJSON(buf.toString());
	}


	public T loadFromConfigAsset(Context context, String filename) throws IOException {
		StringBuilder buf = new StringBuilder();
		AssetManager assetManager = context.getAssets();
		InputStream fileStream = null;

		try {
			// A missing asset makes open throw IOException. The null that results lets
			// loadFromConfigFile fall back to the raw resource.
			fileStream = assetManager.open(filename);
			BufferedReader fileReader = new BufferedReader(new InputStreamReader(fileStream));
			String readString = "";
			try {
				while ((readString = fileReader.readLine()) != null) {
					buf.append(readString);
					buf.append("\r\n");
				}
			} catch (IOException e) {
				Log.e("FORESEE_SDK_COMMON", e.getMessage(), e);
				throw new RuntimeException("Error reading configuration file");
			} finally {
				fileStream.close();
			}
		}
		catch (IOException e) {
			String message = String.format("Configuration file, %s, not found", filename);
			Log.e("FORESEE_SDK_COMMON", message);
			return null;
		}
		return this.loadFromJSON(buf.toString());
	}

	public T loadFromJSON(String JSONString){
		GsonBuilder builder = new GsonBuilder();

		// Without a deserializer, Gson maps JSON fields onto the configuration type by reflection.
		if (this.getDeserializer() != null) {
			builder.registerTypeAdapter(this.getConfigurationType(), this.getDeserializer());
		}

		Gson gson = builder.create();
		return gson.fromJson(JSONString, this.getConfigurationType());
	}

	public T loadFromConfigFile(Context context)
	{
		return this.loadFromConfigFile(context, this.getConfigurationFileName());
	}
}

/*
 * Sends one captured sensor buffer to a debug collection server, but only while the Kiwi singleton
 * is in debugging mode; otherwise the call does nothing.
 */
package com.bralelio.kiwilib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import retrofit.converter.GsonConverter;

class BufferUploader {

	private static final String TAG = BufferUploader.class.getSimpleName();

	public static void upload(final BufferData data) {
		if (Kiwi.singleton.debugging) {
			GsonConverter converter = new GsonConverter(BufferData.gson);
			String url = System.getProperty("kiwi.bufferServer", "http://build.example:9898");
			NetService service = NetFactory.createServiceWithConverter(converter, url);

			// The request body is a map with a single "motions" key holding a one-element list.
			HashMap<String, List<BufferData>> motions = new HashMap<>();
			motions.put("motions", Arrays.asList(new BufferData[]{data}));
			service.sendBufferData(motions, NetFactory.responseCallback);
		}
	}

}

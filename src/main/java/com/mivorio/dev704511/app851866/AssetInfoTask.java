/*
 * Adapts TagInfoTask to bundled assets: readTags opens the descriptor's stream, lets TagReader
 * parse it into a TrackInfo, and closes the stream even when reading fails, passing any
 * IOException on to the caller.
 */
package com.mivorio.dev704511.app851866;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a bundled sound, opened by the page with getAssets().openFd(folder/uri). The
 * descriptor is closed when the tags are read.
 */
public class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(InfoListener infoListener) {
		super(infoListener);
	}

	@Override
	TrackInfo readTags(AssetFileDescriptor file) throws IOException {
		// The stream starts at the asset's offset inside the package and ends with the asset.
		try (InputStream in = file.createInputStream()) {
			return TagReader.read(in);
		}
	}
}

/*
 * Registers the app's Glide module for Glide's annotation processing and turns off scanning the
 * manifest for other modules.
 */
package com.zalmelix.psccforparents;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled(){
        return false;
    }
}

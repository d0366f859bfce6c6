package de.seltatec.android;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide's annotation processor generates de.seltatec.android.GlideApp from this module; the
 * adapters load their images through GlideApp.with(..).load(..).into(..).
 */
@GlideModule
public final class SeltatecGlideModule extends AppGlideModule {
}

/*
 * Supplies an ExoPlayer by resolving a Context from its provider and handing construction to
 * ApiModule.INSTANCE.exoplayer.
 */
package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;

import javax.inject.Provider;

public final class ApiModule_ExoplayerFactory implements Provider<ExoPlayer> {
  private final Provider<Context> contextProvider;

  public ApiModule_ExoplayerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static ApiModule_ExoplayerFactory create(Provider<Context> contextProvider) {
    return new ApiModule_ExoplayerFactory(contextProvider);
  }

  /**
   * Static entry point that needs no factory instance; the player from ApiModule goes through
   * ViewUtils2.checkNotNull before it is returned.
   */
  public static ExoPlayer exoplayer(Context context) {
    ExoPlayer player = ApiModule.INSTANCE.exoplayer(context);
    ViewUtils2.checkNotNull(player);
    return player;
  }

  @Override
  public ExoPlayer get() {
    return exoplayer(contextProvider.get());
  }
}

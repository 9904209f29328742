package com.fenvotor.saltim.api.di;

import util.ViewUtils2;

import android.content.Context;

import com.google.android.exoplayer2.j_2;

import inject.InstanceProvider;

/**
 * Supplies the player from ApiModule. Each get() resolves the context again and asks the module
 * anew; this class keeps no instance.
 */
public final class ApiModule_ExoplayerFactory implements InstanceProvider<j_2> {
  private final InstanceProvider<Context> contextProvider;

  public ApiModule_ExoplayerFactory(InstanceProvider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static ApiModule_ExoplayerFactory create(InstanceProvider<Context> contextProvider) {
    return new ApiModule_ExoplayerFactory(contextProvider);
  }

  public static j_2 exoplayer(Context context) {
    j_2 player = ApiModule.INSTANCE.exoplayer(context);
    ViewUtils2.checkNotNull(player);
    return player;
  }

  @Override
  public j_2 get() {
    return exoplayer(contextProvider.get());
  }
}

/*
 * Copies three fields of ECCreateMessageFragment into a Bundle and back. save writes
 * canRecordAudio, canRecordVideo and mMessageEvent under keys named after the fields, and restore
 * reads the same keys into the target. Both go through one shared static InjectionHelper, so each
 * key string in save must match its counterpart in restore or the value comes back as the helper's
 * default.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.os.Bundle;

import com.dorrono.ecsdk.api.model.event.ECMessageEventData;
import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class ECCreateMessageFragment$$StateSaver<T extends ECCreateMessageFragment> extends Injector.Object<T>{
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final InjectionHelper HELPER = new InjectionHelper(ECCreateMessageFragment$$StateSaver.class.getName(), BUNDLERS);


  @Override
  public void save(T target, Bundle state) {
    HELPER.putBoolean(state, "canRecordAudio", target.canRecordAudio);

    HELPER.putBoolean(state, "canRecordVideo", target.canRecordVideo);

    HELPER.putParcelable(state, "mMessageEvent", target.mMessageEvent);

  }

  @Override
  public void restore(T target, Bundle state) {
    target.canRecordAudio = HELPER.getBoolean(state, "canRecordAudio");

    target.canRecordVideo = HELPER.getBoolean(state, "canRecordVideo");

    // The cast is needed because the helper's getParcelable is not typed to ECMessageEventData.
    target.mMessageEvent = (ECMessageEventData) HELPER.getParcelable(state, "mMessageEvent");

  }
}

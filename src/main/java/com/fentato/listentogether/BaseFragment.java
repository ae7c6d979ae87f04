/*
 * Base fragment holding an AudioPlayerService passed in through setAudioPlayerService for
 * subclasses to use; the field stays null until that call.
 */
package com.fentato.listentogether;

import android.support.v4.app.Fragment;

import com.fentato.listentogether.service.AudioPlayerService;

public abstract class BaseFragment extends Fragment {

    protected AudioPlayerService mService;

    public void setAudioPlayerService(AudioPlayerService service) {
        mService = service;
    }

}

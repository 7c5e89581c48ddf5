// Stand-in for Unity's UnityPlayerActivity (the Unity host, not served): the game's screen, which
// makes itself UnityPlayer.currentActivity when created.
package com.unity3d.player;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class UnityPlayerActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        System.out.println("UnityPlayerActivity created");
    }
}

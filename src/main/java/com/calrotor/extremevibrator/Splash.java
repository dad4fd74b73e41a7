/*
 * Shows a splash layout for four seconds while remote config starts loading, then opens Dashboard
 * with a fade and closes itself. A background thread does the waiting. onDestroy interrupts that
 * thread and sets a flag so a splash that is already gone opens nothing. printHashKey logs a
 * Base64 digest of each of the app's signing certificates.
 */
package com.calrotor.extremevibrator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Splash extends AppCompatActivity {
    FirebaseRemoteConfigRepository remoteConfigRepository;
    String TAG = "Splash";
    private Thread thread;
    // set once this splash is gone (back pressed or rotated away), so that it opens no dashboard
    private volatile boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        remoteConfigRepository = new FirebaseRemoteConfigRepository();
        remoteConfigRepository.init(this);


        thread = new Thread()
        {
            @Override
            public void run() {
                try {
                    // The wait lasts 4000 ms, or less if onDestroy interrupts it.
                    sleep(4000);
                    
                    
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {

                    // The finally block runs whether the sleep ended normally or was interrupted,
                    // so this flag alone decides whether the dashboard opens.
                    if (!destroyed) {
                        startActivity(new Intent(Splash.this, Dashboard.class));
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }

                }

            }
        };
        thread.start();
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the interrupt, so the woken thread already sees true. Being
        // volatile makes the write visible to that thread.
        destroyed = true;
        thread.interrupt();
        super.onDestroy();
    }

    public void printHashKey(Context pContext) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // A new digest is created per signature, so each hash covers one certificate only.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the encoded text with a newline, which shows up in the log
                // line.
                String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.i(TAG, "printHashKey() Hash Key: " + hashKey);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "printHashKey()", e);
        } catch (Exception e) {
            Log.e(TAG, "printHashKey()", e);
        }
    }
}

/*
 * Shows a sleep timer screen: hour and minute pickers set a duration, which is stored in
 * ConfigSingleton and counted down on screen every second. The Start/Stop button switches between
 * the pickers and the countdown, using its own label to decide which action to take. A countdown
 * stored in ConfigSingleton is resumed from its remaining time whenever the view is created again.
 */
package com.calteto.m7b883961c;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {

    /**
     * Updates only the on-screen countdown; the timer stored in ConfigSingleton is separate and
     * outlives this view.
     */
    CountDownTimer countDownTimer;
    ConfigSingleton config;

    View rootView;
    NumberPicker hours;
    NumberPicker minutes;
    TextView sleepTimer;
    TextView hourText;
    TextView minuteText;
    Button timerBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sleep, container, false);

        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);
        // Pickers cover 0 to 23 hours and 0 to 59 minutes, and do not wrap past either end.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);
        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // A timer already stored in ConfigSingleton means one is running, so the countdown resumes
        // from the time it has left.
        if (config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label set by hidePickers and showPickers decides which way the button acts.
                if (timerBtn.getText() == "Stop") {
                    // cancelling countdown timer
                    showPickers();
                    config.cancelCountDownTimer();
                    // countDownTimer is set on every path that shows "Stop", by this click or by
                    // the resume in onCreateView, before it is cancelled here.
                    countDownTimer.cancel();
                } else {
                   // starting countdown
                    hidePickers();
                    showMsg();
                    // For example, 1 hour and 30 minutes gives 3,600,000 + 1,800,000 = 5,400,000
                    // ms for both the stored timer and the display.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()),getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }

            }
        });

        return rootView;
    }

    private void startTimer(long timeToCount) {
        countDownTimer = new CountDownTimer(timeToCount, 1000) {

            public void onTick(long millisUntilFinished) {
                // Leftover minutes and seconds are found by subtracting whole hours and minutes;
                // 3,725,000 ms gives 1 h, 62 - 60 = 2 min and 3,725 - 3,720 = 5 s, shown as
                // "01:02:05".
                String timeString = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                );
                sleepTimer.setText(timeString);
            }

            public void onFinish() {
                // When the countdown ends, the field is cleared and the pickers come back for a
                // new timer.
                countDownTimer = null;
                showPickers();
            }

        }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * Confirms the timer with a dialog whose OK button only closes it.
     */
    public void showMsg() {
        //Declare the builder object
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        //show the popup window
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * The display timer goes with its view; the next view resumes it from ConfigSingleton.
     */
    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }
}

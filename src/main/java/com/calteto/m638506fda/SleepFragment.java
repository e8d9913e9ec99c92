/*
 * Lets the user pick hours and minutes for a sleep timer, hands that time to ConfigSingleton, and
 * shows a countdown of the time left. The fragment's own CountDownTimer only drives the HH:MM:SS
 * display; the timer that counts is held by ConfigSingleton. So when a new view is created while
 * that timer is active, the display resumes from its remaining time instead of showing the
 * pickers. The button's label, set by hidePickers and showPickers, decides whether a tap starts or
 * stops.
 */
package com.calteto.m638506fda;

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

    View view;
    NumberPicker hours;
    NumberPicker minutes;
    TextView hourText;
    TextView minuteText;
    TextView sleepTimer;
    CountDownTimer countDownTimer;
    Button timerBtn;
    ConfigSingleton config;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.sleep, container, false);
        hours = view.findViewById(R.id.hourPicker);
        minutes = view.findViewById(R.id.minutePicker);
        hourText = view.findViewById(R.id.hourText);
        minuteText = view.findViewById(R.id.minuteText);

        //hours setup
        hours.setMinValue(0);
        // The ranges 0 to 23 hours and 0 to 59 minutes cap a timer at 23:59, which is 82,800,000 +
        // 3,540,000 = 86,340,000 ms.
        hours.setMaxValue(23);
        // With wrapping off, scrolling past 59 stops at 59 instead of rolling over to 0.
        hours.setWrapSelectorWheel(false);

        //minutes setup
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        //declaring text view for display
        sleepTimer = view.findViewById(R.id.sleepTimerView);

        //start/stop button
        timerBtn = view.findViewById(R.id.sleepTimerBtn);

        //get config singleton
        config = ConfigSingleton.getInstance();

        // An active shared timer hides the pickers and resumes the display from its remaining
        // milliseconds.
        if(config.getCountDownTimer() != null){
            //init active timer
            hidePickers();
            startTimer(config.getCountDowndRemains());
        }else {
            //init no timer active
            showPickers();
        }

        //Start/Stop the timer
        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label holds the state: "Stop" means a timer is running, so this tap cancels
                // both the shared timer and the display countdown.
                if("Stop".contentEquals(timerBtn.getText())){
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                }else{
                    // The same hours-plus-minutes sum goes to the shared timer and to the display,
                    // so both start from the same length; for example 1 h 30 min gives 5,400,000
                    // ms.
                    hidePickers();
                    showMsg();
                    //set the shared sleep timer
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());

                    //start timer
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return view;
    }

    private void startTimer(long time){
        //setting the timer
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisLeft) {
                // For example, 3,725,000 ms gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5
                // seconds, shown as "01:02:05".
                String timeLeft = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisLeft),
                        TimeUnit.MILLISECONDS.toMinutes(millisLeft) -TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisLeft)),
                        TimeUnit.MILLISECONDS.toSeconds(millisLeft) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisLeft))
                );

                sleepTimer.setText(timeLeft);
            }

            // Resets to the picker state and clears the field, so onDestroyView finds nothing to
            // cancel.
            public void onFinish() {
                countDownTimer = null;
                showPickers();
            }
        }.start();

    }

    private void hidePickers(){
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers(){
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * Confirms that the timer was set; the OK button adds no action of its own.
     */
    public void showMsg() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // the dialog closes itself
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    // The shared timer keeps running; only this screen's display countdown ends with its views.
    @Override
    public void onDestroyView() {
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}

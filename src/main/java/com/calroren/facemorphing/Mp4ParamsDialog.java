/*
 * Shows a dialog for the video export settings (duration, frame rate, looping and whether to
 * include the initial image), loaded from and saved to Prefs. When a callback is given and the
 * user earlier chose not to see the dialog, it is skipped and the callback runs at once. Otherwise
 * the callback runs only after OK, once the settings are stored. Without a callback the dialog
 * only edits the settings and hides the don't-show box.
 */
package com.calroren.facemorphing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class Mp4ParamsDialog {

    interface OnOk {
        public void onOk(Activity ctx);
    }

    void show(final Activity context, final OnOk onOk){
        // The don't-show preference is honoured only when there is a callback to run.
        if (onOk!=null && Prefs.getMp4Dontshow(context)) {
            onOk.onOk(context);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.videopatams));
        LayoutInflater inflater = context.getLayoutInflater();
        final View view = inflater.inflate(R.layout.mp4_params, null);
        final TextView editDuration = view.findViewById(R.id.editDuratiuon);
        editDuration.setText(Integer.toString(Prefs.getMp4Duration(context)));
        final SeekBar seekDuration = view.findViewById(R.id.seekDuration);
        // Progress 0..9 stands for a duration of 1..10, so the stored value is shifted by one in
        // each direction.
        seekDuration.setMax(9);
        seekDuration.setProgress(Prefs.getMp4Duration(context) - 1);
        final RadioGroup radioGroup = view.findViewById(R.id.fps);
        int fpsButtonId;
        // Unknown stored rates select 25, since default shares its branch.
        switch (Prefs.getMp4Fps(context)) {
            case 15:
                fpsButtonId = R.id.fps15;
                break;
            default:
            case 25:
                fpsButtonId = R.id.fps25;
                break;
            case 30:
                fpsButtonId = R.id.fps30;
                break;
        }
        radioGroup.check(fpsButtonId);
        final CheckBox chkLoop = view.findViewById(R.id.loop);
        chkLoop.setChecked(Prefs.getMp4Loop(context));
        final CheckBox chkInitial = view.findViewById(R.id.include_initial);
        chkInitial.setChecked(Prefs.getIncludeInitial(context));
        if (onOk==null)
            view.findViewById(R.id.dontshow).setVisibility(View.GONE);

        seekDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves update the label; it is for display only, and OK reads the seek
                // bar.
                if (fromUser) editDuration.setText(Integer.toString(progress+1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        builder.setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Progress 4 is saved as a duration of 5.
                        Prefs.setMp4Duration(context, seekDuration.getProgress()+1);
                        int fps;
                        switch (radioGroup.getCheckedRadioButtonId()){
                            case R.id.fps15: fps = 15; break;
                            // No checked button, or any other id, saves 25.
                            default:
                            case R.id.fps25: fps = 25; break;
                            case R.id.fps30: fps = 30; break;
                        }
                        Prefs.setMp4Fps(context, fps);
                        Prefs.setMp4Loop(context, chkLoop.isChecked());
                        Prefs.setIncludeInitial(context, chkInitial.isChecked());
                        if (onOk!=null){
                            // The don't-show choice is stored only when the box is shown, that is,
                            // when there is a callback.
                            Prefs.setMp4Dontshow(context, ((CheckBox)view.findViewById(R.id.dontshow)).isChecked());
                            onOk.onOk(context);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel leaves every preference as it was and skips the callback.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }
}

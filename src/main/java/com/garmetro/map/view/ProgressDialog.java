/*
 * Provides a progress dialog on AlertDialog that accepts settings before its views exist. Values
 * given before creation are stored in fields, and onCreate inflates the layout and replays them
 * onto the ProgressBar. The layout is chosen from progressStyle at creation: a spinner with its
 * own message view, or a horizontal bar with number and percent texts. In horizontal style each
 * change posts a message to a ProgressHandler built with this dialog, which handles the text
 * refresh. setProgress applies directly only between onStart and onStop.
 */
package com.garmetro.map.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmetro.map.R;

import java.text.NumberFormat;

public class ProgressDialog extends AlertDialog {
   public static final int STYLE_SPINNER = 0;
   public static final int STYLE_HORIZONTAL = 1;
   /**
    * Static, so every dialog starts with the same formatter instance until
    * setProgressNumberFormatter replaces it.
    */
   private static final ProgressNumberFormatter DEFAULT_NUMBER_FORMATTER = new DefaultNumberFormatter();
   ProgressBar progressBar;
   /**
    * 0 is STYLE_SPINNER.
    */
   private int progressStyle = 0;
   private TextView messageView;

   private Context context;

   ProgressNumberFormatter numberFormatter;

   TextView progressNumberView;
   TextView progressPercentView;
   NumberFormat numberFormat;
   /**
    * These fields through indeterminate hold values set before onCreate creates progressBar.
    * onCreate applies them afterwards.
    */
   private int max;
   private int progress;
   private int secondaryProgress;
   /**
    * Increments made before creation add up, so two calls of 5 store 10, which is applied once in
    * onCreate.
    */
   private int progressIncrement;
   private int secondaryProgressIncrement;
   private Drawable progressDrawable;
   private Drawable indeterminateDrawable;
   private CharSequence message;
   private boolean indeterminate;
   private boolean started;
   private Handler handler;

   public ProgressDialog(Context context, int theme) {
      super(context, theme);
      // Kept so onCreate can build a LayoutInflater from the same context.
      this.context = context;
      this.numberFormatter = DEFAULT_NUMBER_FORMATTER;
   }

   public ProgressDialog(Context context) {
      this(context, R.style.Theme_Dialog_Alert);
   }

   public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
      return show(context, title, message, false);
   }

   public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
           boolean indeterminate) {
      return show(context, title, message, indeterminate, false, null);
   }

   public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
           boolean indeterminate, boolean cancelable) {
      return show(context, title, message, indeterminate, cancelable, null);
   }

   /**
    * Each convenience overload ends here, building the dialog with the default theme, configuring
    * it and showing it, and the OnCancelListener may be null. Since a new dialog is always in
    * spinner style, these methods never produce a horizontal bar.
    */
   public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
           boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
      ProgressDialog dialog = new ProgressDialog(context);
      dialog.setTitle(title);
      dialog.setMessage(message);
      dialog.setIndeterminate(indeterminate);
      dialog.setCancelable(cancelable);
      dialog.setOnCancelListener(cancelListener);
      dialog.show();
      return dialog;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      LayoutInflater inflater = LayoutInflater.from(context);
      // The handler is created only for horizontal style, so updateProgressText must not send in
      // spinner style. The percent format drops decimals, so 0.42 renders as "42%".
      if (progressStyle == STYLE_HORIZONTAL) {
         handler = new ProgressHandler(this);
         View view = inflater.inflate(R.layout.alert_dialog_progress, null);
         progressBar = (ProgressBar) view.findViewById(R.id.progress);
         progressNumberView = (TextView) view.findViewById(R.id.progress_number);
         progressPercentView = (TextView) view.findViewById(R.id.progress_percent);
         numberFormat = NumberFormat.getPercentInstance();
         numberFormat.setMaximumFractionDigits(0);
         setView(view, 0, 0, 0, 0);
      } else {
         View view = inflater.inflate(R.layout.progress_dialog, null);
         progressBar = (ProgressBar) view.findViewById(R.id.progress);
         messageView = (TextView) view.findViewById(R.id.message);
         setView(view, 0, 0, 0, 0);
      }

      // Only positive or non-null buffered values are replayed, so zero leaves the bar's defaults.
      // Max is applied before progress so a value above the default max is not clamped. For
      // example, 150 with max 200 would otherwise be clamped to 100.
      if (max > 0) {
         setMax(max);
      }

      if (progress > 0) {
         // This writes to the bar directly because started is still false during onCreate, and
         // setProgress would only store the value again.
         progressBar.setProgress(progress);
      }

      if (secondaryProgress > 0) {
         setSecondaryProgress(secondaryProgress);
      }

      if (progressIncrement > 0) {
         incrementProgressBy(progressIncrement);
      }

      if (secondaryProgressIncrement > 0) {
         incrementSecondaryProgressBy(secondaryProgressIncrement);
      }

      if (progressDrawable != null) {
         setProgressDrawable(progressDrawable);
      }

      if (indeterminateDrawable != null) {
         setIndeterminateDrawable(indeterminateDrawable);
      }

      if (message != null) {
         setMessage(message);
      }

      // This is always applied, so a buffered false also reaches the bar. setView has already run,
      // so the custom view is in place when super.onCreate builds the AlertDialog content.
      setIndeterminate(indeterminate);
      updateProgressText();
      super.onCreate(savedInstanceState);
   }

   @Override
   public void onStart() {
      super.onStart();
      // started gates setProgress, which writes to the bar only while the dialog is running.
      started = true;
   }

   @Override
   protected void onStop() {
      super.onStop();
      started = false;
   }

   /**
    * This reads from the bar once onCreate has created it, and from the buffered field before
    * that.
    */
   public int getProgress() {
      return progressBar != null ? progressBar.getProgress() : progress;
   }

   /**
    * Unlike the other setters, this one checks started rather than progressBar, so a value set
    * before onStart goes to the field for onCreate to replay.
    */
   public void setProgress(int value) {
      if (started) {
         progressBar.setProgress(value);
         updateProgressText();
      } else {
         progress = value;
      }
   }

   public int getSecondaryProgress() {
      return progressBar != null ? progressBar.getSecondaryProgress() : secondaryProgress;
   }

   public void setSecondaryProgress(int secondaryProgress) {
      if (progressBar != null) {
         progressBar.setSecondaryProgress(secondaryProgress);
         updateProgressText();
      } else {
         this.secondaryProgress = secondaryProgress;
      }

   }

   public int getMax() {
      return progressBar != null ? progressBar.getMax() : max;
   }

   public void setMax(int max) {
      if (progressBar != null) {
         progressBar.setMax(max);
         updateProgressText();
      } else {
         this.max = max;
      }

   }

   /**
    * Once the bar exists the increment goes straight to it. Before that it is added to
    * progressIncrement.
    */
   public void incrementProgressBy(int diff) {
      if (progressBar != null) {
         progressBar.incrementProgressBy(diff);
         updateProgressText();
      } else {
         progressIncrement += diff;
      }

   }

   public void incrementSecondaryProgressBy(int diff) {
      if (progressBar != null) {
         progressBar.incrementSecondaryProgressBy(diff);
         updateProgressText();
      } else {
         secondaryProgressIncrement += diff;
      }

   }

   public void setProgressDrawable(Drawable d) {
      if (progressBar != null) {
         progressBar.setProgressDrawable(d);
      } else {
         progressDrawable = d;
      }

   }

   public void setIndeterminateDrawable(Drawable d) {
      if (progressBar != null) {
         progressBar.setIndeterminateDrawable(d);
      } else {
         indeterminateDrawable = d;
      }

   }

   public boolean isIndeterminate() {
      return progressBar != null ? progressBar.isIndeterminate() : indeterminate;
   }

   public void setIndeterminate(boolean indeterminate) {
      if (progressBar != null) {
         progressBar.setIndeterminate(indeterminate);
      } else {
         this.indeterminate = indeterminate;
      }

   }

   /**
    * Spinner style shows the message in its own messageView, while horizontal style uses
    * AlertDialog's built-in message area.
    */
   @Override
   public void setMessage(CharSequence message) {
      if (progressBar != null) {
         if (progressStyle == STYLE_HORIZONTAL) {
            super.setMessage(message);
         } else {
            messageView.setText(message);
         }
      } else {
         this.message = message;
      }

   }

   /**
    * This only takes effect if called before onCreate, because the layout and handler are chosen
    * there.
    */
   public void setProgressStyle(int style) {
      progressStyle = style;
   }

   public void setProgressNumberFormatter(ProgressNumberFormatter formatter) {
      numberFormatter = formatter;
   }

   /**
    * Only horizontal style has a handler, and this check keeps spinner style from touching the
    * null handler.
    */
   private void updateProgressText() {
      if (progressStyle == STYLE_HORIZONTAL)
         handler.sendEmptyMessage(0);
   }

   /**
    * Receives the current progress and max and returns the text for the number view.
    */
   public interface ProgressNumberFormatter {
      String format(int progress, int max);
   }
}

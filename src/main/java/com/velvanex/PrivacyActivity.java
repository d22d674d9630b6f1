/*
 * Entry gate that shows a service-agreement and privacy dialog until the user agrees, then starts
 * the React app and hands the launching intent to MainActivity. Agreement is stored as the boolean
 * "AgreePrivacy" in the private "velvanex_config" preferences; once it is set, onCreate builds no
 * views and goes straight to startReactApp. startReactApp first asks MainApplication to initialise
 * React, then forwards the current intent and finishes this activity. The dialog is built in code:
 * a banner near the bottom and a centred bordered box with a title, linked text and 拒绝/同意 buttons.
 * 拒绝 kills the process, and 同意 saves the flag and starts the app.
 */
package com.velvanex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.bridge.UiThreadUtil;

public class PrivacyActivity extends Activity {

  /**
   * The cast works only when the application class is MainApplication.
   */
  public static void initReactApp(Activity activity) {
    MainApplication app = (MainApplication)activity.getApplication();
    app.initReactApp();
  }

  public static boolean privacyAgreedBefore(Activity activity) {
    SharedPreferences settings = activity.getSharedPreferences("velvanex_config", Context.MODE_PRIVATE);
    // Returns false when the preference was never written, so a fresh install always gets the
    // dialog.
    return settings.getBoolean("AgreePrivacy", false);
  }

  /**
   * 将Intent转发给MainActivity
   */
  protected void forwardIntentToMainActivity(Intent intent) {
    try {
      Intent mainIntent = new Intent(this, MainActivity.class);
      // NEW_TASK with TASK_ON_HOME starts MainActivity in its own task, which returns to the home
      // screen when backed out of, rather than to this activity, which finishes right after.
      int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME;
      mainIntent.setFlags(flags);
      // Copying the action, data and extras lets a deep link or launcher extras reach MainActivity
      // as if it had been opened directly; a null intent gives a bare launch.
      if (intent != null) {
        mainIntent.setAction(intent.getAction());
        mainIntent.setData(intent.getData());
        mainIntent.putExtras(intent);
      }
      startActivity(mainIntent);
      finish();
    } catch (Exception ex) {
      ex.printStackTrace();
      // If the start fails, finishAffinity closes this activity and those below it in the task
      // instead of leaving the gate on screen.
      finishAffinity();
    }
  }

  private void startReactApp() {
    // React initialisation is requested before MainActivity is started.
    initReactApp(this);
    Intent intent = getIntent();
    forwardIntentToMainActivity(intent);
  }

  private int dip2px(Context context, float dpValue) {
    final float scale = context.getResources().getDisplayMetrics().density;
    // Multiplies by the display density and adds 0.5 so the int cast rounds to the nearest pixel:
    // 50dp at density 2.75 gives 137.5 + 0.5 = 138px.
    return (int)(dpValue * scale + 0.5f);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Intents arriving while this activity is alive are forwarded the same way as the first one,
    // once the user has agreed; before that the newest one waits for the "同意" button.
    if (privacyAgreedBefore(this)) {
      forwardIntentToMainActivity(intent);
    } else {
      setIntent(intent);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Activity activity = this;
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (PrivacyActivity.privacyAgreedBefore(activity)) {
          startReactApp();
          return;
        }
        LinearLayout container = new LinearLayout(activity);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        FrameLayout coverView = new FrameLayout(activity);
        container.setLayoutTransition(null);
        container.setOrientation(LinearLayout.VERTICAL);
        // The full-size coverView is a FrameLayout, so the banner and the dialog below are layered
        // on top of each other inside it.
        container.addView(coverView, containerParams);

        // 启动图片
        LinearLayout launchImageContainer = new LinearLayout(activity);
        FrameLayout.LayoutParams launchImageContainerParams = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        launchImageContainerParams.gravity = Gravity.BOTTOM;
        // The banner is pinned to the bottom, 50dp above the edge, and the dialog is centred
        // vertically over the same area.
        launchImageContainerParams.setMargins(0, 0, 0, dip2px(activity, 50));
        coverView.addView(launchImageContainer, launchImageContainerParams);
        LinearLayout launchImageContainerLeft = new LinearLayout(activity);
        // Zero sizes with weights of 1:2:1 centre the banner at half the row width; on a 1080px
        // row the image gets 540px and each spacer 270px. Both spacers share this params object.
        LinearLayout.LayoutParams launchImageContainerChildParams = new LinearLayout.LayoutParams(0, 0);
        launchImageContainerChildParams.weight = 1;
        launchImageContainer.addView(launchImageContainerLeft, launchImageContainerChildParams);
        ImageView launchImageView = new ImageView(activity);
        launchImageView.setImageResource(R.drawable.banner);
        // FIT_END keeps the aspect ratio and aligns the image to the end and bottom of its
        // half-width cell.
        launchImageView.setScaleType(ImageView.ScaleType.FIT_END);
        LinearLayout.LayoutParams launchImageViewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        launchImageViewParams.weight = 2;
        launchImageContainer.addView(launchImageView, launchImageViewParams);
        LinearLayout launchImageContainerRight = new LinearLayout(activity);
        launchImageContainer.addView(launchImageContainerRight, launchImageContainerChildParams);

        // 对话框 (灰色背景四周留2像素作为白色内容的边框)
        LinearLayout dialogShadow = new LinearLayout(activity);
        dialogShadow.setBackgroundColor(Color.rgb(180, 180, 180));
        LinearLayout dialog = new LinearLayout(activity);
        dialog.setOrientation(LinearLayout.VERTICAL);
        dialog.setBackgroundColor(Color.rgb(255, 255, 255));
        FrameLayout.LayoutParams dialogShadowParams = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dialogShadowParams.gravity = Gravity.CENTER_VERTICAL;
        // These margins and paddings are raw pixels, unlike the dip2px banner margin, so their
        // visible size changes with screen density.
        dialogShadowParams.setMargins(40, 0, 40, 0);
        dialog.setPadding(0, 40, 0, 0);
        coverView.addView(dialogShadow, dialogShadowParams);
        FrameLayout.LayoutParams dialogParams = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dialogParams.gravity = Gravity.CENTER_VERTICAL;
        dialogParams.setMargins(0, 0, 0, 0);
        dialogShadow.setPadding(2, 2, 2, 2);
        dialogShadow.addView(dialog, dialogParams);

        // 对话框标题
        TextView dialogTitle = new TextView(activity);
        dialogTitle.setText("服务协议和隐私政策");
        dialogTitle.setTextSize(18);
        dialogTitle.setGravity(Gravity.CENTER);
        dialog.addView(dialogTitle);

        // 对话框内容
        TextView dialogMessage = new TextView(activity);
        String message = "请你务必审慎阅读、充分理解\"服务协议\"和\"隐私政策\"各条款。你可阅读<a href='https://www.company.example/agreement'>《服务协议》</a>和<a href='https://www.company.example/privacy'>《隐私政策》</a>了解详细信息。如你同意，请点击\"同意\"开始接受我们的服务。";
        dialogMessage.setText(Html.fromHtml(message));
        // Html.fromHtml turns the two anchors into link spans, and LinkMovementMethod makes them
        // respond to taps; without it the links are drawn but can't be tapped.
        dialogMessage.setMovementMethod(LinkMovementMethod.getInstance());
        dialogMessage.setPadding(40, 40, 40, 80);
        dialog.addView(dialogMessage);

        // 分割线
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, 1);
        View line = new View(activity);
        line.setBackgroundColor(Color.rgb(180, 180, 180));
        dialog.addView(line, lineParams);

        // 对话框按钮
        LinearLayout.LayoutParams buttonsContainerParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout buttonsContainer = new LinearLayout(activity);
        buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        dialog.addView(buttonsContainer, buttonsContainerParams);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Both buttons share these params with weight 1, so they split the spare row width equally
        // on either side of the 1px divider.
        buttonParams.weight = 1;
        Button cancelButton = new Button(activity);
        cancelButton.setText("拒绝");
        cancelButton.setTextColor(Color.rgb(50, 50, 50));
        cancelButton.setBackgroundColor(Color.parseColor("#00000000"));
        buttonsContainer.addView(cancelButton, buttonParams);
        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
        View space = new View(activity);
        space.setBackgroundColor(Color.rgb(180, 180, 180));
        buttonsContainer.addView(space, spaceParams);
        Button confirmButton = new Button(activity);
        confirmButton.setText("同意");
        confirmButton.setTextColor(Color.rgb(64, 152, 252));
        confirmButton.setBackgroundColor(Color.parseColor("#00000000"));
        buttonsContainer.addView(confirmButton, buttonParams);
        cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Ending the process records nothing, so the dialog comes back on the next launch.
            Process.killProcess(Process.myPid());
          }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            SharedPreferences.Editor editor = activity.getSharedPreferences("velvanex_config", Context.MODE_PRIVATE).edit();
            editor.putBoolean("AgreePrivacy", true);
            // apply writes to disk in the background but updates the in-memory value at once, so a
            // later privacyAgreedBefore already sees true.
            editor.apply();
            startReactApp();
          }
        });

        // Adds the whole built tree to the window; this activity never calls setContentView, so
        // the container is its only content.
        activity.addContentView(container, containerParams);
      }
    });
  }
}

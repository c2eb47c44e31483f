package garbedor.myeongseomarket;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMsgService";
    Bitmap bigPicture;
    /**
     * 메시지 받음
     * Called when message is received.
     *
     *
     * @param remoteMessage 메시지 객체 (수신한 푸시 메시지)
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Values from getData() are null when a key is missing, and logging shows them as "null".
        Log.d(TAG, "Notification Message Body: " + remoteMessage.getData().get("title")+" / "+remoteMessage.getData().get("body")+" / "+remoteMessage.getData().get("url"));
        Log.d(TAG, "Notification Imgurl: " + remoteMessage.getData().get("imgurl"));
        sendNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"), remoteMessage.getData().get("url"), remoteMessage.getData().get("imgurl"));
    }

    /**
     * 수신한 푸시메시지를 Notification 으로 전송하여 OS 핸드폰 알림바에 Noti 바를 생성함
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title 알림 제목
     */
    private void sendNotification(String title, String body, String url, String imageUrl){
        //푸쉬 메시지 와 연결된 intent (알림창 탭시 실행 Activity)
        Intent intent = new Intent(this, IntroActivity.class);
        // 해당 액티비티가 이미 백스택에 있으면 그 위의 액티비티를 모두 제거하고 호출
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // URL 전달
        intent.putExtra("LINK", url);


        // intent 를 보류하고 다른 애플리케이션에 전달한다.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        //사운드 설정
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The system handles repeated createNotificationChannel calls with the same ID without
        // creating a second channel.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);



        // The channel ID must be the same each time, because the builder is bound to it on Android
        // O and later.
        NotificationCompat.Builder notificationBuilder;
        // 오레오 버전부터는 알림 채널을 셋팅해줘야 한다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "myeongseomarket";
            CharSequence CHANNEL_NAME = "myeongseomarket";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            notificationManager.createNotificationChannel(notificationChannel);

            // Create a notification and set the notification channel.
            notificationBuilder = new NotificationCompat.Builder(this, notificationChannel.getId());
        } else {  //안드로이드 버전 8.0 보다 낮을때는 아래의 코드를 실행
            notificationBuilder = new NotificationCompat.Builder(this);
        }


        //STEP1 푸쉬메시지에 이미지가 포함된경우
        if (imageUrl!=null){
            //이미지를 모두 받아온 뒤에 알림을 표시한다.
            try {
                //이미지 주소로 URL 객체 생성
                URL pictureUrl = new URL(imageUrl);
                //이미지를받아올 InputStream 생성
                InputStream in = pictureUrl.openConnection().getInputStream();
                //InputStream 객체를 인자로전달 => 비트맵객체생성
                bigPicture = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // On failure the notification is still shown, without a picture.
                bigPicture = null;
                e.printStackTrace();
            }
            //setStyle() :노티메시지에 확장된 레이아웃을 이미지로 설정한다는 의미
            notificationBuilder.setSmallIcon(R.drawable.icon_push)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setBigContentTitle(title).setSummaryText(body))
                    .setContentIntent(pendingIntent)
                    .setColor(0xfff36f21);
        }else{ ////STEP 2 푸쉬메시지에 이미지가 포함되지 않은경우 ====> TEXT-BASED 알림메시지 확장형레이아웃을 설정
            // A message without imgurl uses expandable text instead of a picture.
            notificationBuilder.setSmallIcon(R.drawable.icon_push)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(body))
                    .setContentIntent(pendingIntent)
                    .setColor(0xfff36f21);
        }

        // ID 0 is fixed, so only the latest push stays visible even though the badge count keeps
        // rising.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());


        //뱃지 카운트 설정
        try {
            // 저장된 뱃지 숫자를 가져와 1 증가
            SharedPreferences pref = getSharedPreferences("badgeNum", MODE_PRIVATE);
            // The counter is stored in a preferences file named "badgeNum", separate from the
            // default preferences; with no saved value it starts at 0, so the first push sets the
            // badge to 1.
            int number = pref.getInt("badgeNum", 0)+1;
            Badges.setBadge(this, number);
            Log.d(TAG, "\uc77d\uae30 \ubc88\ud638 \ud45c\uc2dc \uc131\uacf5");
            // The new count is saved only after setBadge succeeds, so on unsupported launchers it
            // never increases.
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("badgeNum", number);
            editor.apply();

        } catch (BadgesNotSupportedException badgesNotSupportedException) {
            Log.d(TAG, badgesNotSupportedException.getMessage());
        }
    }
}

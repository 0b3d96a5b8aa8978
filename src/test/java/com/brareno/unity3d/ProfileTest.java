/*
 * Robolectric tests for reading and changing the member profile through the facade. getProfile and
 * getProfileAll read fields. openProfile opens one dialog per field (nickname, gender or image),
 * which sends the change and answers under the caller's key. Reads fail before login, so most
 * tests log in a guest first. Dialog errors appear as alert dialogs read through alert().
 */
package com.brareno.unity3d;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.brareno.ui.R;
import com.brareno.ui.dialog.PPSetProfileGender;
import com.brareno.ui.dialog.PPSetProfileImage;
import com.brareno.ui.dialog.PPSetProfileNickname;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends UnityScript {

    /**
     * Logs in a guest under the key "login" and waits for it; the later asserts expect this guest
     * to be member 1 with nickname member1.
     */
    private void loginGuest() throws Exception {
        facade.loginByGuest("login");
        await("login", "onLogin");
    }

    /**
     * Runs pending main-looper work so that a dialog shown just now exists, then returns the
     * message of the latest alert.
     */
    private static String alert() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void profileReads() throws Exception {
        // Before login, reading fails through the callback; an empty field name is refused at once
        // by exception, with no callback.
        facade.getProfile("nickname", "k1");
        assertTrue(await("k1", "onProfileFail").contains("\"code\":1001"));
        try {
            facade.getProfile("", "k2");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        loginGuest();
        facade.getProfile("nickname", "k3");
        assertTrue(await("k3", "onProfile").contains("\"value\":{\"nickname\":\"member1\"}"));
        // getProfileAll returns the whole profile, including member_no 1 of the guest.
        facade.getProfileAll("k4");
        assertTrue(await("k4", "onProfileAll").contains("\"member_no\":1"));
    }

    @Test
    public void nicknameDialog() throws Exception {
        server.addMember("facebook", "t", "taken");
        loginGuest();
        facade.openProfile("nickname", "k1");
        PPSetProfileNickname dialog = next(game, PPSetProfileNickname.class);
        EditText name = (EditText) dialog.findViewById(R.id.edit_profile_nickname);
        // A one-letter name is rejected inside the dialog with the minimum-length message, before
        // anything reaches the server.
        name.setText("a");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(dialog.getString(R.string.pp_pmang_error_msg_illegal_nickname_min), alert());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The server refuses this name as taken (a member named "taken" was added at the start).
        // The reply comes from a background request, so the alert is polled up to 300 times at 10
        // ms, and the dialog stays open for another try.
        name.setText("ta ken");
        dialog.findViewById(R.id.btn_ok).performClick();
        for (int i = 0; i < 300 && !alert().equals("the nickname is taken"); i++) {
            Thread.sleep(10);
        }
        assertEquals("the nickname is taken", alert());
        assertFalse(dialog.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        name.setText("ab");
        dialog.findViewById(R.id.btn_ok).performClick();
        // A valid name is answered to the caller, announced to Unity as onProfileChange under
        // "main", and the dialog's closing is reported as "5".
        assertTrue(await("k1", "onProfile").contains("\"nickname\":\"ab\""));
        assertTrue(await("main", "onProfileChange").contains("\"nickname\":\"ab\""));
        assertEquals("5", await("main", "onViewClose"));

        facade.openProfile("nickname", "k2");
        // Backing out of the dialog fails the request as canceled.
        next(game, PPSetProfileNickname.class).onBackPressed();
        assertTrue(await("k2", "onProfileFail").contains("\"message\":\"canceled\""));
    }

    @Test
    public void genderDialogShowsAndSetsTheGender() throws Exception {
        loginGuest();
        facade.openProfile("gender", "k1");
        next(game, PPSetProfileGender.class).findViewById(R.id.profile_female).performClick();
        // Tapping female sets gender F.
        assertTrue(await("k1", "onProfile").contains("{\"gender\":\"F\"}"));

        facade.openProfile("gender", "k2");
        PPSetProfileGender dialog = next(game, PPSetProfileGender.class);
        View female = dialog.findViewById(R.id.profile_female);
        // Reopened, the dialog loads the current gender in the background, so the test polls until
        // female is selected and then checks that male is not.
        for (int i = 0; i < 300 && !female.isSelected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(female.isSelected());
        assertFalse(dialog.findViewById(R.id.profile_male).isSelected());
    }

    @Test
    public void imageDialogUploadsAnEmoticonOrAPickedImage() throws Exception {
        loginGuest();
        facade.openProfile("image", "k1");
        PPSetProfileImage dialog = next(game, PPSetProfileImage.class);
        GridView grid = (GridView) dialog.findViewById(R.id.profile_image);
        // The grid holds 40 emoticons, and the last item, index 39, is named pp_emoticon39.
        assertEquals(40, grid.getAdapter().getCount());
        assertEquals("pp_emoticon39", grid.getAdapter().getItem(39));
        // Two items are clicked in a row, but only the answer under k1 is awaited; it names the
        // uploaded path with its slash escaped as JSON writes it.
        grid.performItemClick(null, 3, 3);
        grid.performItemClick(null, 4, 4);
        String uploaded = await("k1", "onProfile");
        assertTrue(uploaded, uploaded.contains("images\\/1-0.png"));

        facade.openProfile("image", "k2");
        dialog = next(game, PPSetProfileImage.class);
        // With no app able to handle ACTION_IMAGE_CAPTURE the camera button only shows the camera
        // error. After a handler is registered, the same button starts the capture for a result
        // with request code 1123125.
        dialog.findViewById(R.id.la_profile_camera).performClick();
        assertEquals(dialog.getString(R.string.pp_err_camera), alert());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(dialog.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        dialog.findViewById(R.id.la_profile_camera).performClick();
        assertEquals(1123125, shadowOf(dialog).getNextStartedActivityForResult().requestCode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The album button starts ACTION_GET_CONTENT for a result. Returning a real 2x2 PNG file
        // as the result data makes the dialog upload it as the next image, 1-1.png.
        dialog.findViewById(R.id.la_profile_album).performClick();
        Intent album = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        File picked = File.createTempFile("picked", ".png");
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picked));
        shadowOf(dialog).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        assertTrue(await("k2", "onProfile").contains("images\\/1-1.png"));

        // Turning enable_camera_gallery_profile off hides the album option. The property is turned
        // back on afterwards, and the still-open k3 dialog must have sent Unity nothing.
        facade.setProperties("{\"enable_camera_gallery_profile\": false}");
        facade.openProfile("image", "k3");
        dialog = next(game, PPSetProfileImage.class);
        assertEquals(View.GONE, dialog.findViewById(R.id.la_profile_album).getVisibility());
        facade.setProperties("{\"enable_camera_gallery_profile\": true}");
        assertFalse(UnityPlayer.messages.toString().contains("k3|"));
    }
}

/*
 * Builds one outgoing message event, gathers its media from the camera, an audio recorder or the
 * device library, and hands it to the local database for sending. onCreate takes a message from
 * the arguments or creates a fresh one. Media arrives later through onActivityResult, which wraps
 * each result in an ECMediaData and passes it to addMedia, where the active organization's media
 * limit is enforced. Storage and location permission requests go through EasyPermissions, and
 * grants come back to onPermissionsGranted keyed by request code. sendMessage stamps and saves the
 * message, and the EventBus subscription held from onAttach to onDetach lets a database loader
 * event trigger a second save or an error dialog.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.api.model.event.ECEventData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.api.model.event.ECMessageEventData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.database.events.ECDBLoaderServiceEvent;
import com.dorrono.ecsdk.events.ECAPIEventSendEvent;
import com.dorrono.ecsdk.ui.ECUISDK;
import com.dorrono.ecsdk.ui.activity.camera.ECCameraActivity;
import com.dorrono.ecsdk.ui.utility.ECUIUtils;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.dorrono.ecsdk.utils.ECUtils;
import com.otaliastudios.cameraview.BitmapCallback;
import com.otaliastudios.cameraview.CameraUtils;

import dmax.dialog.SpotsDialog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

/**
 * SDK Fragment for creating and sending a message
 */
public class ECCreateMessageFragment extends Fragment implements EasyPermissions.PermissionCallbacks {
    /**
     * Request codes for startActivityForResult; onActivityResult matches on them to decide how to
     * turn the returned Uri into an ECMediaData.
     */
    public static final int REQUEST_CODE_IMAGE = 1;  // The request code
    public static final int REQUEST_CODE_VIDEO = 2;  // The request code
    public static final int REQUEST_CODE_AUDIO = 3;  // The request code
    /**
     * Used for both the photo and the video picker in selectLibraryMedia, so onActivityResult
     * learns the media type from the Uri rather than from the request code.
     */
    public static final int REQUEST_CODE_LIBRARY = 4;
    public static final int REQUEST_CODE_TRIMMED_VIDEO = 5;
    public static final int REQUEST_CODE_TRIMMED_LIBRARY_VIDEO = 5;
    public static final int REQUEST_CODE_LIBRARY_KIT = 6;
    /**
     * onActivityResult checks for this result, for any request code, and then shows the
     * camera-denied dialog.
     */
    public static final int RESULT_PERMISSION_ERROR = 2;

    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    public static final String ARG_MESSAGE = "message";
    /**
     * Defaults for which capture options the media prompt offers; showSelectMediaPrompt turns each
     * off when no app handles its intent, and the generated state saver keeps both values across
     * recreation.
     */
    public boolean canRecordVideo = true;
    public boolean canRecordAudio = false;

    /**
     * Set in onCreate and cleared in onDetach; addMedia and checkMessageComplete check it for
     * null, while sendMessage, removeMedia and showSelectMediaPrompt assume it is set.
     */
    public ECMessageEventData mMessageEvent;

    android.app.AlertDialog sendingDialog;
    /**
     * Set by sendMessage and cleared in onDetach; while false, onEvent ignores database loader
     * events.
     */
    boolean sendingMessage = false;
    /**
     * Progress dialog shown by saveFileToDisk and dismissed by SavePhotoInBG once the photo has
     * been attached.
     */
    AlertDialog dialog;
    /**
     * Becomes true only after a storage grant with STORAGE_CODE or STORAGE_CODE_LIBRARY; the media
     * prompt then shows the settings dialog whenever the permission is missing again.
     */
    private boolean askedForStoragePerm = false;
    /**
     * EasyPermissions request codes, matched in onPermissionsGranted; a grant under
     * STORAGE_CODE_LIBRARY reopens the library picker straight away.
     */
    private int STORAGE_CODE = 1234;
    private int STORAGE_CODE_LIBRARY = 2222;
    private int LOCATION_CODE = 123;

    /**
     * The event is stored in the arguments under ARG_MESSAGE so it survives recreation; onCreate
     * reads it back into mMessageEvent.
     */
    public static ECCreateMessageFragment newInstance(final ECEventData eventData) {
        ECCreateMessageFragment fragment = new ECCreateMessageFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_MESSAGE, eventData);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A message passed in through newInstance takes priority; without one, a new message with
        // a random thread id is created.
        if (getArguments() != null && getArguments().containsKey(ARG_MESSAGE)) {
            mMessageEvent = getArguments().getParcelable(ARG_MESSAGE);
        }

        if (mMessageEvent == null) {
            createMessage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        requestLocations(false);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Registered here and unregistered in onDetach, so both onEvent subscribers receive events
        // only while the fragment is attached.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        // Dismisses the sending spinner and resets the send state before unregistering, so a late
        // loader event cannot reach a detached fragment.
        if (sendingDialog != null) {
            sendingDialog.dismiss();
        }

        sendingMessage = false;

        mMessageEvent = null;

        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    public void createMessage() {
        // Each call uses a fresh random thread id, so every message created this way starts its
        // own thread.
        createMessage(UUID.randomUUID().toString(), "message");
    }

    public void createMessage(final String eventType) {
        createMessage(UUID.randomUUID().toString(), eventType);
    }

    public void createMessage(final String threadId, final String eventType) {
        // initMessage writes into mMessageEvent, so the new object must be assigned first.
        mMessageEvent = new ECMessageEventData();

        initMessage(threadId, eventType);
    }

    public void initMessage(final String threadId, final String eventType) {
        mMessageEvent.thread = threadId;
        mMessageEvent.eventType = eventType;
        mMessageEvent.media = new ArrayList<>();
        // New messages start with sendingStatus 3; sendMessage switches it to 1.
        mMessageEvent.sendingStatus = 3;
        mMessageEvent.echoId = UUID.randomUUID().toString();
        mMessageEvent.gps = ECUISDK.getGPSData();
        mMessageEvent.authorName = getString(com.dorrono.ecsdk.R.string.event_author_myself);
        mMessageEvent.incoming = false;

        // Prompts for fine location when it is not yet held; onResume later retries without
        // prompting.
        requestLocations(true);

        // With no active organization, organizationId keeps its default of 0 and sendMessage fills
        // it in later.
        if (ECOrganizationHelper.getActiveOrg(getActivity()) != null) {
            mMessageEvent.organizationId = ECOrganizationHelper.getActiveOrg(getActivity()).id;
        }
    }

    /**
     * Returns true only when fine location is already held; it then records acceptance and starts
     * GPS. With prompt true and no permission, it requests the permission and returns false. A grant
     * comes back through onPermissionsGranted with LOCATION_CODE.
     */
    public boolean requestLocations(final Boolean prompt) {
        String perms[] = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            ECPreferenceManager.putBoolean(getActivity(), "location_accepted", true);
            ECUISDK.startGPS();
            return true;
        } else if (prompt) {
            EasyPermissions.requestPermissions(this, getString(R.string.permissions_location_description),
                    LOCATION_CODE, perms);
        }
        return false;
    }

    public void addMedia(final ECMediaData mediaData) {
        if (mMessageEvent == null) {
            Timber.log(Log.ERROR, "Problem saving media. messageEvent is null");
            return;
        }

        if (mMessageEvent.media == null) {
            mMessageEvent.media = new ArrayList<>();
        }

        // Requires an active organization. With mediaLimit 3, a list of 2 items accepts the new
        // one and a list of 3 shows the limit dialog and drops it.
        if (mMessageEvent.media.size() < ECOrganizationHelper.getActiveOrg(getActivity()).mediaLimit) {
            // Each accepted item starts with sendingStatus 1 and no retries.
            mediaData.sendingStatus = 1;
            mediaData.retryCount = 0;
            mMessageEvent.media.add(mediaData);
        } else {
            showMediaLimitPrompt();
        }
    }

    public void removeMedia(final ECMediaData mediaData) {

        if (mMessageEvent.media != null) {
            // List.remove(Object) deletes only the first element equal to mediaData and does
            // nothing when none matches.
            mMessageEvent.media.remove(mediaData);
        }
    }

    public void removeMediaForId(final int id) {
        if (mMessageEvent.media != null) {
            ECMediaData found = null;

            // Stops at the first item with this id; later items with the same id stay.
            for (ECMediaData mediaData : mMessageEvent.media) {
                if (mediaData.id == id) {
                    found = mediaData;
                    break;
                }
            }

            if (found != null) {
                removeMedia(found);
            }
        }
    }

    public void showMediaLimitPrompt() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        // The dialog names the active organization, so an active organization must exist here.
        alert.setMessage(String.format(getString(R.string.report_media_limit_message), ECOrganizationHelper.getActiveOrg(getActivity()).name))
                .setPositiveButton(R.string.text_ok, (dialog, id) -> dialog.dismiss());
        alert.create().show();
    }

    public void sendMessage() {

        // Test devices get a dialog and the message is left unchanged and unsaved.
        if (ECUIUtils.isTestDevice(getContext())) {
            ECUIUtils.showGenericDialog("Test devices can't use this feature", getContext());
            return;
        }

        // The send time is stamped here; viewedTimestamp gets the same kind of value when the SDK
        // is set to treat created messages as read.
        mMessageEvent.timestamp = ECUtils.getGMTDateTime();

        if (ECUISDK.areCreatedMessagesRead()) {
            mMessageEvent.viewedTimestamp = ECUtils.getGMTDateTime();
        }

        mMessageEvent.status = 1;
        mMessageEvent.sendingStatus = 1;
        mMessageEvent.incoming = false;


        // Every attached item is reset to sendingStatus 1 with zero retries, so a resend starts
        // each upload afresh.
        if (mMessageEvent.media != null && !mMessageEvent.media.isEmpty()) {

            for (ECMediaData mediaData : mMessageEvent.media) {
                mediaData.sendingStatus = 1;
                mediaData.retryCount = 0;
            }


            // Only the first item decides the placeholder text. For media [video, photo] with
            // empty text the message becomes "Video Only"; an audio first item leaves the text
            // empty.
            switch (mMessageEvent.media.get(0).type) {
                case "photo":
                    if (mMessageEvent.message == null || mMessageEvent.message.isEmpty()) {
                        mMessageEvent.message = "Photo Only";
                    }
                    break;
                case "video":
                    if (mMessageEvent.message == null || mMessageEvent.message.isEmpty()) {
                        mMessageEvent.message = "Video Only";
                    }
                    break;
            }
        }

        // GPS is read again at send time, replacing the value captured when the message was
        // created.
        mMessageEvent.gps = ECUISDK.getGPSData();


        // The message is saved only when an organization is known from the active organization or
        // already stored on the message.
        if (ECOrganizationHelper.getActiveOrg(getActivity()) != null || mMessageEvent.organizationId != 0) {
            // The active organization replaces organizationId when it is unset, or when it differs
            // and the message is not a reply (replyId -1 or 0). Replies keep the organization they
            // were created with.
            if (mMessageEvent.organizationId == 0 ||
                    ((ECOrganizationHelper.getActiveOrg(getActivity()) != null &&
                            ECOrganizationHelper.getActiveOrg(getActivity()).id != mMessageEvent.organizationId) &&
                            mMessageEvent.replyId <= 0)) {
                mMessageEvent.organizationId = ECOrganizationHelper.getActiveOrg(getActivity()).id;
            }

            ECDBLoader.getInstance(getContext()).saveCreatedMessage(mMessageEvent);
        }

        // sendingMessage becomes true whether or not the save ran, so the next loader event still
        // triggers onEvent's save or error path.
        sendingMessage = true;

        // The spinner is not cancelable by the user; it is dismissed in onDetach.
        if (!getResources().getBoolean(R.bool.USE_THREAD_ACTIVITIES)) {
            sendingDialog = new SpotsDialog.Builder().setContext(getActivity()).setMessage(getString(R.string.text_sending)).setCancelable(false).build();
            sendingDialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ECDBLoaderServiceEvent event) {
        // Without braces, the if below is the whole body of this check. A loaded event saves the
        // same message object again; a null or unloaded event shows a generic error dialog.
        if (sendingMessage)

            if (event != null && event.loaded) {
                ECDBLoader.getInstance(getContext()).saveCreatedMessage(mMessageEvent);
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setMessage(getString(R.string.report_error_generic_message))
                        .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        });
                alert.create().show();
            }
    }

    public void showSelectMediaPrompt(final boolean hasMedia) {

        // Reads media and the active organization without null checks; at or over the limit only
        // the limit dialog appears.
        if (mMessageEvent.media.size() >= ECOrganizationHelper.getActiveOrg(getActivity()).mediaLimit) {
            showMediaLimitPrompt();
        } else {
            // optionCount starts at 4 with video available and 3 without, and loses one more when
            // audio is unavailable. With video usable and no audio app the menu has 3 entries:
            // photo, video and library.
            int optionCount;
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null && canRecordVideo) {
                optionCount = 4;
            } else {
                canRecordVideo = false;
                optionCount = 3;
            }

            Intent takeAudioIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            if (takeAudioIntent.resolveActivity(getActivity().getPackageManager()) == null || !canRecordAudio) {
                optionCount--;
                canRecordAudio = false;
            }

            // Entries fill in order photo, optional video, optional audio, library; nextOptionPos
            // ends equal to optionCount, so the array has no empty slots.
            String[] addMediaOptions = new String[optionCount];

            addMediaOptions[0] = getString(R.string.add_photo);

            int nextOptionPos = 1;
            if (canRecordVideo) {
                addMediaOptions[nextOptionPos++] = getString(R.string.add_video);
            }

            if (canRecordAudio) {
                addMediaOptions[nextOptionPos++] = getString(R.string.add_audio);
            }


            addMediaOptions[nextOptionPos++] = getString(R.string.from_library);

            final Activity fActivity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(addMediaOptions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The choice is found by comparing label text, not position, since position
                    // shifts with which options are present.
                    String selectedOption = addMediaOptions[which];

                    if (getString(R.string.add_photo).equals(selectedOption)) {
                        takePhoto();
                    }

                    if (getString(R.string.add_video).equals(selectedOption)) {
                        recordVideo();
                    }

                    if (getString(R.string.add_audio).equals(selectedOption)) {
                        recordAudio();
                    }

                    if (getString(R.string.from_library).equals(selectedOption)) {

                        // checkStoragePermission requests the permission itself when it is missing
                        // and reports a grant later through onPermissionsGranted.
                        if (checkStoragePermission(true)) {
                            selectLibraryMedia();
                        } else if (askedForStoragePerm) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(fActivity);
                            builder.setMessage(getString(R.string.permissions_storage_description)).setCancelable(false)
                                    .setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.action_settings), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", fActivity.getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    });
                            builder.create().show();
                        }
                    }

                    if (getString(R.string.view_media).equals(selectedOption)) {
                        // These branches act on the first attached item only and do nothing when
                        // no media is attached.
                        if (mMessageEvent != null && mMessageEvent.media != null && mMessageEvent.media.size() > 0) {
                            ECUIUtils.previewMedia(getActivity(), mMessageEvent.media.get(0));
                        }
                    }

                    if (getString(R.string.clear_media).equals(selectedOption)) {
                        if (mMessageEvent != null && mMessageEvent.media != null && mMessageEvent.media.size() > 0) {
                            removeMedia(mMessageEvent.media.get(0));
                        }
                    }
                }
            });
            builder.create();
            builder.show();
        }
    }

    public void takePhoto() {
        // The camera activity's result returns under REQUEST_CODE_IMAGE.
        Intent cIntent = new Intent(getActivity(), ECCameraActivity.class);
        startActivityForResult(cIntent, REQUEST_CODE_IMAGE);
    }

    public void recordVideo() {
        Intent intent = new Intent(getActivity(), ECCameraActivity.class);
        // Same camera activity with the CAMERA_VIDEO extra set; its result returns under
        // REQUEST_CODE_VIDEO.
        intent.putExtra(ECCameraActivity.CAMERA_VIDEO, true);
        startActivityForResult(intent, REQUEST_CODE_VIDEO);
    }

    public void recordAudio() {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

        // When no app handles the recording intent, nothing happens and no message is shown.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CODE_AUDIO);
        }
    }

    public boolean checkStoragePermission(Boolean isLibrary) {
        String[] perms = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        String[] permsToCheck = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // From API 33 the check uses the image and video media permissions instead of
        // READ_EXTERNAL_STORAGE, though the request still lists it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
            permsToCheck = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };

        }


        if (EasyPermissions.hasPermissions(getContext(), permsToCheck)) {
            return true;
        } else {


            // The request code records whether the library picker should open once the grant
            // arrives. The method returns false at once because the answer comes later.
            EasyPermissions.requestPermissions(this,
                    getString(R.string.permissions_storage_description),
                    isLibrary ? STORAGE_CODE_LIBRARY : STORAGE_CODE,
                    perms);
            return false;
        }
    }

    public void selectLibraryMedia() {
        // Cancel is always last, and video appears only when canRecordVideo is true.
        CharSequence[] options = {getString(R.string.photo), getString(R.string.text_cancel)};

        if (canRecordVideo) {
            options = new CharSequence[]{getString(R.string.photo), getString(R.string.video), getString(R.string.text_cancel)};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.add_media));
        final CharSequence[] finalOptions = options;
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int sourceType) {
                // Photo and video picks share REQUEST_CODE_LIBRARY; onActivityResult later reads
                // the type from the returned Uri.
                if (finalOptions[sourceType].equals(getString(R.string.photo))) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    startActivityForResult(intent, REQUEST_CODE_LIBRARY);
                } else if (finalOptions[sourceType].equals(getString(R.string.video))) {

                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    startActivityForResult(intent, REQUEST_CODE_LIBRARY);
                } else if (finalOptions[sourceType].equals(getString(R.string.text_cancel))) {
                    dialog.dismiss();
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onPermissionsGranted(final int requestCode, final List<String> perms) {
        // The library code reopens the picker; the plain storage code only records the grant; the
        // location code does the same acceptance and GPS start as requestLocations.
        if (requestCode == STORAGE_CODE_LIBRARY) {
            askedForStoragePerm = true;
            selectLibraryMedia();
        } else if (requestCode == STORAGE_CODE) {
            askedForStoragePerm = true;
        } else if (requestCode == LOCATION_CODE) {
            ECPreferenceManager.putBoolean(getActivity(), "location_accepted", true);
            ECUISDK.startGPS();
        } else if (requestCode != STORAGE_CODE_LIBRARY && requestCode != STORAGE_CODE) {
            checkStoragePermission(false);
        }
    }

    @Override
    public void onPermissionsDenied(final int requestCode, final List<String> perms) {

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing the result to EasyPermissions is what calls onPermissionsGranted and
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // This check ignores the request code, so a permission error from any launched activity
        // shows the camera-denied dialog, and the request-code blocks below still run.
        if (resultCode == RESULT_PERMISSION_ERROR) {
            try {

                final Activity fActivity = getActivity();
                AlertDialog.Builder builder = new AlertDialog.Builder(fActivity);
                builder.setMessage(getString(R.string.permissions_camera_denied_description)).setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.action_settings), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", fActivity.getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                builder.create().show();
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        // The camera result's Uri path is used as the local file path without content resolution.
        if (requestCode == REQUEST_CODE_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri photoUri = data.getData();
            String realPath = photoUri.getPath();

            Timber.d("Camera Image URI: %s", realPath);
            File file = new File(realPath);

            Timber.d("Image");
            ECMediaData mediaData = new ECMediaData(true);
            mediaData.localUrl = realPath;
            mediaData.type = "photo";
            addMedia(mediaData);

        }

        if (requestCode == REQUEST_CODE_VIDEO && resultCode == Activity.RESULT_OK) {
            Uri videoUri = data.getData();

            // Recorder Uris are resolved to a file path first; the video is attached only when the
            // size check passes.
            String realPath = ECUIUtils.getFullPath(getActivity(), videoUri);
            File file = new File(realPath);
            if (!trimVideoIfNeeded(file, false)) {
                Timber.d("Video");
                ECMediaData mediaData = new ECMediaData(true);
                mediaData.localUrl = realPath;
                mediaData.type = "video";
                addMedia(mediaData);
            }
        }

        if (requestCode == REQUEST_CODE_AUDIO && resultCode == Activity.RESULT_OK) {
            Uri audioUri = data.getData();
            String realPath = ECUIUtils.getFullPath(getActivity(), audioUri);
            File file = new File(realPath);

            Timber.d("Audio");
            ECMediaData mediaData = new ECMediaData(true);
            mediaData.localUrl = realPath;
            mediaData.type = "audio";
            addMedia(mediaData);
        }

        if (requestCode == REQUEST_CODE_LIBRARY && resultCode == Activity.RESULT_OK) {
            Uri mediUri = data.getData();

            // Library content is copied into app storage first, so the attachment points at a file
            // the app owns.
            File file = saveFileFromUri(mediUri);
            String type = ECUIUtils.getMediaTypeForUri(getActivity(), mediUri);

            if (file != null) {

                // trimVideoIfNeeded runs before the type test; a file it flags is skipped only
                // when its type is video.
                if (trimVideoIfNeeded(file, true) && type.equalsIgnoreCase("video")) {
                    // A video over the size limit is not attached

                } else {

                    Timber.d("Library Media URI: %s", mediUri.getPath());

                    ECMediaData mediaData = new ECMediaData(true);
                    mediaData.localUrl = file.getPath();
                    mediaData.library = true;
                    mediaData.type = type;
                    Timber.d("Media eventType:%s", mediaData.type);
                    addMedia(mediaData);
                }
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setMessage(getString(R.string.media_error_generic_message))
                        .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        });
                alert.create().show();
            }

        }


        // A video returned from trimming goes through the same size check before it is attached.
        if (requestCode == REQUEST_CODE_TRIMMED_VIDEO || requestCode == REQUEST_CODE_TRIMMED_LIBRARY_VIDEO) {
            Boolean fromLibrary = false;
            if (requestCode == REQUEST_CODE_TRIMMED_LIBRARY_VIDEO) {
                fromLibrary = true;
            }

            if (resultCode == Activity.RESULT_OK) {
                Uri videoUri = data.getData();

                File file = new File(videoUri.getPath());

                if (!trimVideoIfNeeded(file, fromLibrary)) {

                    ECMediaData mediaData = new ECMediaData(true);
                    mediaData.localUrl = file.getPath();
                    mediaData.library = fromLibrary;
                    mediaData.type = "video";
                    Timber.d("Media eventType:%s", mediaData.type);
                    addMedia(mediaData);
                }
            }
        }

    }

    public File saveFileFromUri(Uri uri) {


        File newFile = null;

        try {
            // Opening the stream can throw; newFile is then still null, which the caller treats as
            // a failed copy.
            InputStream inputStream = getContext().getContentResolver().openInputStream(uri);

            String mimeType = ECUIUtils.getMediaTypeForUri(getActivity(), uri);

            // Names have one-second resolution, so two copies within the same second target the
            // same file.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "Example_Media_" + timeStamp + (mimeType == "photo" ? ".jpg" : ".mp4");
            File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_DCIM);
            newFile = new File(storageDir, imageFileName);

            FileOutputStream output = new FileOutputStream(newFile);
            int read = 0;
            byte[] bytes = new byte[1024];

            // Copies 1 KB at a time until read returns 0 or -1.
            while ((read = inputStream.read(bytes)) > 0) {
                output.write(bytes, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e(e);
        }

        // Returns null only when the failure came before newFile was assigned; a later failure
        // returns the file, possibly with partial contents.
        return newFile;
    }

    public static void copy(File src, File dst) throws IOException {
        // Both streams are closed by try-with-resources, even when a read or write throws.
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    private void saveFileToDisk(File realPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Reads the whole file into memory in one array sized by its length cast to int.
        byte[] imageInBytes = new byte[(int) realPath.length()];
        BufferedInputStream bufferedInputStream;

        try {
            bufferedInputStream =
                    new BufferedInputStream(new FileInputStream(
                            realPath));

            DataInputStream dataInputStream = new DataInputStream(
                    bufferedInputStream);

            dataInputStream.readFully(imageInBytes);

            LayoutInflater inflater = getLayoutInflater();

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.SpinnerDialog)
                    .setCancelable(false) // disallow cancel of AlertDialog on click of back button and outside touch
                    .setView(inflater.inflate(R.layout.view_progress_dialog, null));

            // The dialog is kept in the field so SavePhotoInBG can dismiss it after the save.
            dialog = alert.create();
            dialog.show();
            // Decoding runs asynchronously; when the bitmap is ready it is written to a new camera
            // media file off the main thread, and the result is then attached as a library photo.
            CameraUtils.decodeBitmap(imageInBytes, new BitmapCallback() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {

                    SavePhotoInBG saveImageInBg = new SavePhotoInBG();
                    saveImageInBg.file = new ECCameraActivity().getMediaFile();
                    saveImageInBg.execute(bitmap);
                }

            });
        } catch (FileNotFoundException e) {
            Timber.e(e);
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    private boolean trimVideoIfNeeded(File file, boolean fromLibrary) {
        // Integer division truncates at each step. 104,857,600 bytes gives 102,400 KB and then
        // 100, which meets maxSize and returns true; one byte less gives 102,399 and then 99, so
        // it returns false.
        long size = file.length() / 1024;
        long maxSize = 100; // 100MB max


        if (size / 1024 >= maxSize) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setMessage(getString(R.string.trim_video_description))
                    .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                        }
                    });

            alert.create().show();
            // True means the file was too large and a dialog was shown; the file itself is left
            // untouched.
            return true;
        }


        return false;
    }

    /**
     * file must be set before execute, since both doInBackground and onPostExecute read it.
     */
    public class SavePhotoInBG extends AsyncTask<Bitmap, Void, Boolean> {

        File file;

        @Override
        protected Boolean doInBackground(Bitmap... params) {
            // Writes the bitmap to file; the returned Boolean is not read by onPostExecute.
            ECCameraActivity.savePhotoToDisk(file, params[0]);
            return false;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Timber.d("EC Create Message Save photo Post Execute");

            // onPostExecute runs on the main thread, so addMedia and the limit dialog can touch
            // the UI here.
            ECMediaData mediaData = new ECMediaData(true);
            mediaData.localUrl = file.getAbsolutePath();
            mediaData.library = true;
            mediaData.type = "photo";
            Timber.d("Media eventType:" + mediaData.type);
            addMedia(mediaData);

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * An empty list means the message can be sent; text that is only whitespace counts as missing.
     */
    public List<String> checkMessageComplete() {

        List<String> reportErrors = new ArrayList<>();

        String message = "";
        if (mMessageEvent != null && mMessageEvent.message != null) {
            message = mMessageEvent.message.trim();
        }

        Boolean mediaAvailable = false;
        if (mMessageEvent != null && mMessageEvent.media != null && mMessageEvent.media.size() > 0) {
            mediaAvailable = true;
        }

        Boolean textAvailable = false;
        if (mMessageEvent != null && message != null && !message.isEmpty()) {
            textAvailable = true;
        }


        // Example: text "  " with no media trims to empty and yields one error; any attached item
        // alone is enough to pass.
        if (!mediaAvailable && !textAvailable) {
            reportErrors.add(getString(R.string.report_error_media_or_message_message));
        }

        return reportErrors;
    }

    /**
     * Same rule as checkMessageComplete, reduced to true when no errors were found.
     */
    public boolean isMessageComplete() {

        List<String> reportErrors = checkMessageComplete();
        return reportErrors.isEmpty();
    }

    /**
     * Receives API send events on the main thread and takes no action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ECAPIEventSendEvent event) {

    }
}

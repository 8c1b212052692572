/*
 * Shows a dashcam's state on an SDL head unit and reports events by voice. Many public show
 * methods update shared flags for connection, recording and memory card, then call showView.
 * showView asks the head unit for a text or tiles layout only when the current one differs, then
 * runShowView rebuilds buttons, image and text before the base class's show. Many then chain into
 * speak, which sends the phrase and completes only when a timer sized from the phrase length
 * expires. Every step is asynchronous, so each next step starts from the previous SDLCompletation
 * callback.
 */
package ro.fentara.forddashcam.sdl_velrario;

import android.graphics.Bitmap;

import com.velrario.managers.SdlManager;
import com.velrario.protocol.enums.FunctionID;
import com.velrario.proxy.RPCNotification;
import com.velrario.proxy.RPCResponse;
import com.velrario.proxy.TTSChunkFactory;
import com.velrario.proxy.rpc.Alert;
import com.velrario.proxy.rpc.OnButtonPress;
import com.velrario.proxy.rpc.SetDisplayLayout;
import com.velrario.proxy.rpc.SetDisplayLayoutResponse;
import com.velrario.proxy.rpc.SetGlobalProperties;
import com.velrario.proxy.rpc.SoftButton;
import com.velrario.proxy.rpc.TTSChunk;
import com.velrario.proxy.rpc.enums.PredefinedLayout;
import com.velrario.proxy.rpc.enums.Result;
import com.velrario.proxy.rpc.enums.SoftButtonType;
import com.velrario.proxy.rpc.enums.SpeechCapabilities;
import com.velrario.proxy.rpc.listeners.OnRPCNotificationListener;
import com.velrario.proxy.rpc.listeners.OnRPCResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.utils.string_util.StringHelpers;
import ro.fentara.forddashcam.utils.time_util.Timeout;

/**
 * Redraws always come from the plain state fields below, so callers set the fields first and call
 * showView afterwards. The screen and text fields together decide which layout is requested next.
 */
public class SDLDashcamView extends SDLViewBase {

    /**
     * Debug switch; when true, the verbose and debug log lines guarded by it are written.
     */
    private static final boolean D = true;
    private static String TAG = SDLDashcamView.class.getSimpleName();

    /**
     * Set by linkWithDashcam, which also marks the recording state as unknown.
     */
    private DashcamDevice dashcamDevice;
    /**
     * Message for the next redraw. A non-null value makes showView pick the text layout.
     * runShowView consumes it and sets it back to null, so a later redraw without new text returns
     * to the tiles layout with buttons.
     */
    private String text;
    /**
     * Last phrase passed through speak and the time it was sent. speak uses this pair to drop a
     * repeat of the same phrase within 5 seconds. Both are set together, so lastSpeakTime is
     * non-null whenever lastSpeakMessage is.
     */
    private String lastSpeakMessage;
    private Date lastSpeakTime;
    /**
     * Single timer shared by timeoutForMessage and showThumbnail. Each of them calls stop on the
     * timer held here before storing its own, so this field only ever points at the latest one.
     */
    private Timeout timeout;
    /**
     * Layout the head unit last confirmed. SCREEN_NONE forces showView to request a layout again;
     * resetState and the start of screenWithText set that value.
     */
    private SCREEN screen;
    /**
     * Cleared before each loadVR call and set once loadVR reports back, whatever its success flag.
     */
    private boolean isVRLoaded;
    /**
     * isConnected decides whether runShowView adds buttons and whether getImageResID shows the
     * disconnected image. isDisconnected lets showDisconnected skip the redraw and speech on a
     * repeated report.
     */
    private boolean isConnected;
    private boolean isDisconnected;
    /**
     * Chooses Pause or Start for the first button and the recording or paused image family.
     */
    private boolean isRecording;
    /**
     * Card state flags. The showCard methods keep at most one of these four true, while
     * showInitState copies them as given. getImageResID checks error, then full, then warning.
     */
    private boolean isCardFull;
    private boolean isCardError;
    private boolean isCardWarning;
    private boolean isCardValid;
    /**
     * True only while a thumbnail is being drawn; getImageResID returns -88 in that case instead
     * of a drawable.
     */
    private boolean isThumbnailOn;
    /**
     * False until showInitState or a showState call has reported recording state. While false,
     * showStatePaused and showStateRecord always redraw and speak.
     */
    private boolean isRecordingStateKnown;
    /**
     * Button-press listeners of the two alerts. They are kept so the next alert can remove the old
     * listener before adding its own, and one press is not handled twice.
     */
    private OnRPCNotificationListener formatButtonListener;
    private OnRPCNotificationListener errorButtonListener;

    int counter = 0;

    /**************************************************************************************************/
    public SDLDashcamView(SdlManager sdlManager, SDLViewAction action) {
        // prepareMenuAndVR, run at the end of this constructor, sends the help prompt through
        // getSdlManager, so it relies on the manager handed to the base class here.
        super(sdlManager, action);
        // Placeholder timer that does nothing on expiry and is not started here. It only gives
        // timeoutForMessage and showThumbnail a non-null timer to stop the first time.
        this.timeout = new Timeout() {
            @Override
            public void timeoutExpired() {

            }
        };
        // Starts disconnected, with the recording state unknown and no layout, so the first
        // showView always requests a layout.
        resetState();
        prepareMenuAndVR();
    }

    /**************************************************************************************************/
    public void linkWithDashcam(DashcamDevice dashcamDevice) {
        // A newly linked device has not reported yet, so the next showStatePaused or
        // showStateRecord redraws and announces the state. The connection and card flags keep
        // their values.
        this.dashcamDevice = dashcamDevice;
        isRecordingStateKnown = false;
    }

    /**************************************************************************************************/
    public void resetState() {
        // Clears every status flag and the layout marker. It leaves text, the speech history, the
        // timer, isVRLoaded and both alert listeners untouched.
        isRecording = false;
        isCardFull = false;
        isCardError = false;
        isCardWarning = false;
        isConnected = false;
        isDisconnected = false;
        isThumbnailOn = false;
        isCardValid = false;
        // SCREEN_NONE makes the next showView send a SetDisplayLayout again, even if the head unit
        // still shows that layout.
        screen = SCREEN.SCREEN_NONE;
        isRecordingStateKnown = false;
    }

    /**************************************************************************************************/
    public void showInitState(boolean isCardValid, boolean isCardError, boolean isCardWarning, boolean isCardFull, boolean isRecording, boolean isConnected, final SDLCompletation completation) {
        // Takes the whole state at once, marks the recording state known and redraws once without
        // speaking. The caller's completation receives the redraw's success flag.
        this.isDisconnected = false;
        this.isConnected = true;
        this.isCardFull = isCardFull;
        this.isCardValid = isCardValid;
        this.isCardError = isCardError;
        this.isCardWarning = isCardWarning;
        this.isRecording = isRecording;
        this.isRecordingStateKnown = true;
        showView(new SDLCompletation() {
            @Override
            public void onComplete(boolean success) {
                // The wrapper forwards the redraw result and accepts a null completation.
                if (completation != null)
                    completation.onComplete(success);
            }
        });
    }

    /**************************************************************************************************/
    public void screenWithText(final SDLCompletation completation) {
        Logs.v(TAG, "screenWithText -->enter");
        // Cleared before the request, so a rejected or failed layout leaves the marker at
        // SCREEN_NONE and the next showView asks again.
        screen = SCREEN.SCREEN_NONE;
        SetDisplayLayout  displayLayout = new SetDisplayLayout();
        // Text-with-graphic layout, used whenever a message is pending in text.
        displayLayout.setDisplayLayout(PredefinedLayout.TEXT_WITH_GRAPHIC.toString());
        displayLayout.setOnRPCResponseListener(new OnRPCResponseListener() {
            @Override
            public void onResponse(int correlationId, RPCResponse response) {
                SetDisplayLayoutResponse displayLayoutResponse = (SetDisplayLayoutResponse) response;
                // Only a successful response records SCREEN_TEXT; either way completation is
                // called, with true or false.
                if (displayLayoutResponse.getSuccess()) {
                    Logs.i("SdlService", "Display layout set successfully.");
                    screen = SCREEN.SCREEN_TEXT;
                    Logs.v(TAG, "screenWithText -->leave");
                    if (completation != null) completation.onComplete(true);
                } else {
                    Logs.i("SdlService", "Display layout request rejected.");
                    if (completation != null) completation.onComplete(false);
                }
            }

            @Override
            public void onError(int correlationId, Result resultCode, String info) {
                // Library or transport errors also end with false, so the caller hears back after
                // either a response or an error.
                Logs.e(TAG, "onError: " + resultCode + " | Info: " + info);
                if (completation != null) completation.onComplete(false);
            }
        });

        // With no manager, nothing is sent and completation is not called.
        if (getSdlManager() != null)
            getSdlManager().sendRPC(displayLayout);
    }

    /**************************************************************************************************/
    public void screenWithButtons(final SDLCompletation completation) {
        Logs.v(TAG, "screenWithButtons -->enter");
        SetDisplayLayout  displayLayout = new SetDisplayLayout();
        // Tiles layout, used by showView when no message is pending so the soft buttons can
        // appear.
        displayLayout.setDisplayLayout(PredefinedLayout.TILES_WITH_GRAPHIC.toString());

        displayLayout.setOnRPCResponseListener(new OnRPCResponseListener() {
            @Override
            public void onResponse(int correlationId, RPCResponse response) {
                SetDisplayLayoutResponse displayLayoutResponse = (SetDisplayLayoutResponse) response;
                // Unlike screenWithText, screen is not reset before this request, so on rejection
                // it keeps its previous value.
                if (displayLayoutResponse.getSuccess()) {
                    Logs.i("SdlService", "Display layout set successfully.");
                    screen = SCREEN.SCREEN_BUTTONS;
                    Logs.v(TAG, "screenWithButtons -->leave");
                    if (completation != null) completation.onComplete(true);
                } else {
                    Logs.i("SdlService", "Display layout request rejected.");
                    if (completation != null) completation.onComplete(false);
                }
            }

            @Override
            public void onError(int correlationId, Result resultCode, String info) {
                Logs.e(TAG, "onError: " + resultCode + " | Info: " + info);
                if (completation != null) completation.onComplete(false);
            }
        });

        // As in screenWithText, a missing manager sends nothing and completation is not called;
        // here an error is also logged.
        if (getSdlManager() != null)
            getSdlManager().sendRPC(displayLayout);
        else
            Logs.e(TAG, "getSdlManager() = NULL !!!!!!!!!!!!!!!!!");
    }

    /**************************************************************************************************/
    public void showConnected(final SDLCompletation completation) {
        // Every connected report clears the disconnected marker. Only a change from not connected
        // redraws and speaks; a repeated report completes true at once. Two calls in a row
        // therefore speak the phrase only once.
        this.isDisconnected = false;
        if (this.isConnected == false) {
            this.isConnected = true;
            showView(new SDLCompletation() {
                @Override
                public void onComplete(boolean success) {
                    // speak runs after the redraw, whether or not it succeeded, and its result is
                    // what the caller receives.
                    speak(LS(R.string.dashcam_connected), completation);
                }
            });
        } else {
            if (completation != null) completation.onComplete(true);
        }
    }

    /**************************************************************************************************/
    public void showDisconnected(final SDLCompletation completation) {
        // On the first disconnect, the screen is redrawn with the disconnected text. The flags are
        // cleared afterwards, inside the redraw callback, and the phrase is spoken only if the
        // link was up before. A repeated call resets state and completes true without redrawing.
        if (this.isDisconnected == false) {
            // Captured before isConnected is cleared, because the callback runs later and needs
            // the earlier value.
            final boolean wasConnected = this.isConnected;
            this.isConnected = false;
            // Setting text makes showView choose the text layout. isConnected is already false, so
            // runShowView adds no buttons and getImageResID picks the disconnected image.
            this.text = LS(R.string.bluetooth_disconnected);
            showView(new SDLCompletation() {
                @Override
                public void onComplete(boolean success) {
                    // resetState also sets screen to SCREEN_NONE, so the next redraw requests its
                    // layout again.
                    resetState();
                    if (wasConnected) {
                        speak(LS(R.string.bluetooth_disconnected), completation);
                    } else {
                        if (completation != null) completation.onComplete(success);
                    }
                }
            });
        } else {
            this.isConnected = false;
            resetState();
            if (completation != null) completation.onComplete(true);
        }

        // Set right away, while the redraw above is still pending.
        this.isDisconnected = true;
    }

    /**************************************************************************************************/
    public void showNoDashcamPaired(final SDLCompletation completation) {
        // Shows and speaks the pairing hint as text with no buttons, since isConnected is cleared
        // before the redraw.
        this.isConnected = false;
        this.text = LS(R.string.open_dashcam_application_and_pair_with_a_dashcam_recorder);
        showView(new SDLCompletation() {
            @Override
            public void onComplete(boolean success) {
                speak(LS(R.string.open_dashcam_application_and_pair_with_a_dashcam_recorder), completation);
            }
        });

        this.isDisconnected = true;
    }

    /**************************************************************************************************/
    public void showWelcomeMessage(final SDLCompletation completation) {
        // Makes sure the text layout is active first; runShowWelcomeMessage runs whether or not
        // the layout request succeeded.
        if (screen != SCREEN.SCREEN_TEXT) {
            screenWithText(new SDLCompletation() {
                @Override
                public void onComplete(boolean success) {
                    runShowWelcomeMessage(completation);
                }
            });
        } else {
            runShowWelcomeMessage(completation);
        }
    }

    /**************************************************************************************************/
    public void showUpdateMessage(final SDLCompletation completation) {
        // Delegates directly; no layout switch is requested here.
        runShowUpdateMessage(completation);
    }

    /**************************************************************************************************/
    public void showBluetoothOff(final SDLCompletation completation) {
        // Same pattern as showNoDashcamPaired: clear the connection, set the hint as text, redraw,
        // then speak it.
        this.isConnected = false;
        this.text = LS(R.string.turn_on_bluetooth_to_allow_app);
        showView(new SDLCompletation() {
            @Override
            public void onComplete(boolean success) {
                speak(LS(R.string.turn_on_bluetooth_to_allow_app), completation);
            }
        });

        this.isDisconnected = true;
    }

    /**************************************************************************************************/
    public void showBluetoothOn(final SDLCompletation completation) {
        // Shows the disconnected text without changing any flag and without speaking. completation
        // receives true whatever the redraw reported.
        this.text = LS(R.string.bluetooth_disconnected);
        showView(new SDLCompletation() {
            @Override
            public void onComplete(boolean success) {
                if (completation != null) completation.onComplete(true);
            }
        });
    }

    /**************************************************************************************************/
    public void showStartComplete(final SDLCompletation completation) {
        // The flag is set before the redraw, so runShowView shows the Pause button and the
        // recording image before the phrase is spoken.
        this.isRecording = true;
        showView(new SDLCompletation() {
            @Override
            public void onComplete(boolean success) {
                speak(LS(R.string.dashcam_recording), completation);
            }
        });
    }

    /**************************************************************************************************/
    public void showStartFails(final SDLCompletation completation) {
        // Nothing is redrawn. The spoken reason follows the card flags, with full checked before
        // error; any other case gets the generic retry phrase.
        if (isCardFull) {
            speak(LS(R.string.dashcam_cannot_start_recording_card_is_full), completation);
        } else if (isCardError) {
            speak(LS(R.string.dashcam_cannot_start_recording_card_not_detected), completation);
        } else {
            speak(LS(R.string.dashcam_cannot_start_recording_please_try_again), completation);
        }
    }

    /**************************************************************************************************/
    public void showPauseComplete(final SDLCompletation completation) {
        // Cleared before the redraw, so the Start button and the paused image appear before the
        // phrase.
        this.isRecording = false;
        showView(new SDLCompletation() {
            @Override
            public void onComplete(boolean success) {
                speak(LS(R.string.dashcam_paused_sdldashcamview_1), completation);
            }
        });
    }

    /**************************************************************************************************/
    public void showPauseFails(final SDLCompletation completation) {
        // Only speaks; isRecording stays unchanged.
        speak(LS(R.string.dashcam_accessory_cannot_stop_recording_sdldashcamview), completation);
    }

    /**************************************************************************************************/
    public void showStatePaused(final SDLCompletation completation) {
        // Redraws only when the state is unknown or the dashcam was recording. The phrase is
        // spoken only when the state was unknown, as after linkWithDashcam or resetState; a later
        // change from recording to paused redraws silently. For example, after linking, the first
        // call speaks and an immediate second call completes true at once.
        if ((true != isRecordingStateKnown) || (true == isRecording)) {
            this.isRecording = false;
            showView(new SDLCompletation() {
                @Override
                public void onComplete(boolean success) {
                    // Read inside the callback, after the redraw, and set to true here rather than
                    // before the redraw.
                    if (isRecordingStateKnown != true) {
                        isRecordingStateKnown = true;
                        speak(LS(R.string.dashcam_paused_sdldashcamview_2), completation);
                    } else {
                        if (completation != null) completation.onComplete(true);
                    }
                }
            });
        } else {
            if (completation != null) completation.onComplete(true);
        }
    }

    /**************************************************************************************************/
    public void showStateRecord(final SDLCompletation completation) {
        // Mirror of showStatePaused for recording: redraw when unknown or previously paused, speak
        // only when the state was unknown.
        if ((true != isRecordingStateKnown) || (false == isRecording)) {
            this.isRecording = true;
            showView(new SDLCompletation() {
                @Override
                public void onComplete(boolean success) {
                    if (isRecordingStateKnown != true) {
                        isRecordingStateKnown = true;
                        speak(LS(R.string.dashcam_recording), completation);
                    } else {
                        if (completation != null) completation.onComplete(true);
                    }
                }
            });
        } else {
            if (completation != null) completation.onComplete(true);
        }
    }

    /**************************************************************************************************/
    public void showCardError(final SDLCompletation completation) {
        // A repeated report of the same card state completes true with no redraw or speech. A new
        // state clears the other three flags first, so getImageResID sees only this one.
        if (this.isCardError == true) {
            if (completation != null) completation.onComplete(true);
        } else {
            this.isCardError = true;
            this.isCardWarning = false;
            this.isCardFull = false;
            this.isCardValid = false;
            showView(new SDLCompletation() {
                @Override
                public void onComplete(boolean success) {
                    speak(LS(R.string.card_error), completation);
                }
            });
        }
    }

    /**************************************************************************************************/
    public void showCardWarning(final SDLCompletation completation) {
        // Same rule as showCardError, for the almost-full warning.
        if (this.isCardWarning == true) {
            if (completation != null) completation.onComplete(true);
        } else {
            this.isCardError = false;
            this.isCardWarning = true;
            this.isCardFull = false;
            this.isCardValid = false;
            showView(new SDLCompletation() {
                @Override
                public void onComplete(boolean success) {
                    speak(LS(R.string.card_warning_card_is_almost_full), completation);
                }
            });
        }
    }

    /**************************************************************************************************/
    public void showCardFull(final SDLCompletation completation) {
        // Same rule as showCardError, for a full card.
        if (this.isCardFull == true) {
            if (completation != null) completation.onComplete(true);
        } else {
            this.isCardError = false;
            this.isCardWarning = false;
            this.isCardFull = true;
            this.isCardValid = false;
            showView(new SDLCompletation() {
                @Override
                public void onComplete(boolean success) {
                    speak(LS(R.string.card_error_card_is_full), completation);
                }
            });
        }
    }

    /**************************************************************************************************/
    public void showCardValid(final SDLCompletation completation) {
        // Same rule as showCardError. A valid card clears all three problem flags, so the plain
        // recording or paused image returns.
        if (this.isCardValid == true) {
            if (completation != null) completation.onComplete(true);
        } else {
            this.isCardError = false;
            this.isCardWarning = false;
            this.isCardFull = false;
            this.isCardValid = true;
            showView(new SDLCompletation() {
                @Override
                public void onComplete(boolean success) {
                    speak(LS(R.string.card_is_ok), completation);
                }
            });
        }
    }

    /**************************************************************************************************/
    public void showSnapshotComplete(final SDLCompletation completation) {
        // No flag changes; the redraw only refreshes the current state before the phrase.
        showView(new SDLCompletation() {
            @Override
            public void onComplete(boolean success) {
                speak(LS(R.string.take_a_snapshot), completation);
            }
        });
    }

    /**************************************************************************************************/
    public void showEventComplete(final SDLCompletation completation) {
        // An event report also marks the dashcam as recording, so the redraw shows the Pause
        // button.
        this.isRecording = true;
        showView(new SDLCompletation() {
            @Override
            public void onComplete(boolean success) {
                speak(LS(R.string.recording_an_event_sdldashcamview), completation);
            }
        });
    }

    /**************************************************************************************************/
    public void showEventFails(final SDLCompletation completation) {
        // Card full is checked before card error. Otherwise BaseActivity.videoCommandType chooses
        // the retry phrase: the events phrase when it equals 1, the videos phrase for any other
        // value.
        if (isCardFull) {
            speak(LS(R.string.dashcam_cannot_record_events_card_is_full), completation);
        } else if (isCardError) {
            speak(LS(R.string.dashcam_cannot_record_events_card_not_detected), completation);
        } else if (BaseActivity.videoCommandType == 1) {
            speak(LS(R.string.dashcam_cannot_record_events_please_try_again), completation);
        } else{
            speak(LS(R.string.dashcam_cannot_record_videos_please_try_again), completation);
        }
    }

    /**************************************************************************************************/
    public void showSnapshotFails(final SDLCompletation completation) {
        // Same order as showStartFails: full, then error, then a generic retry phrase. Nothing is
        // redrawn.
        if (isCardFull) {
            speak(LS(R.string.dashcam_cannot_take_snapshot_card_is_full), completation);
        } else if (isCardError) {
            speak(LS(R.string.dashcam_cannot_take_snapshot_card_not_detected), completation);
        } else {
            speak(LS(R.string.dashcam_cannot_take_snapshot_please_try_again), completation);
        }
    }

    /**************************************************************************************************/
    public void showThumbnail(Bitmap bitmap, final SDLCompletation completation) {
        // A null bitmap completes true at once. Otherwise the artwork is uploaded and the screen
        // is redrawn while isThumbnailOn is true. Five seconds later, a second redraw with the
        // normal image runs before completation.
        if (bitmap != null) {
            this.isThumbnailOn = true;
            // The redraw follows the upload whatever the upload's success flag.
            uploadArtwork(buildArtworkForScreennail(bitmap), new SDLCompletation() {
                @Override
                public void onComplete(boolean success) {
                    showView(new SDLCompletation() {
                        @Override
                        public void onComplete(boolean success) {
                            // Cleared right after the thumbnail redraw, so the redraw started by
                            // the timer picks the normal status image.
                            isThumbnailOn = false;
                            // Takes over the shared timer; stop is called on any timer left by
                            // speak or an earlier thumbnail.
                            if (timeout != null) {
                                timeout.stop();
                                timeout = null;
                            }
                            timeout = new Timeout() {
                                @Override
                                public void timeoutExpired() {
                                    showView(new SDLCompletation() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            completation.onComplete(success);
                                        }
                                    });
                                }
                            };
                            // Five seconds, in the same milliseconds unit that timeoutForMessage
                            // passes as time * 1000.
                            timeout.start(5 * 1000);
                        }
                    });
                }
            });
        } else {
            if (completation != null) completation.onComplete(true);
        }
    }

    /**************************************************************************************************/
    public void showPrefChangeComplete(final String message, final SDLCompletation completation) {
        // Redraws the current state, then speaks the caller's message.
        showView(new SDLCompletation() {
            @Override
            public void onComplete(boolean success) {
                speak(message, completation);
            }
        });
    }

    /**************************************************************************************************/
    public void showPrefChangeFails(String message, final SDLCompletation completation) {
        // Only speaks the caller's message, without a redraw.
        speak(message, completation);
    }

    /**************************************************************************************************/
    public void showCardFormatSuccess(final SDLCompletation completation) {
        // Only speaks; the card flags keep their values.
        speak(LS(R.string.the_sd_card_has_been_successfully_formatted), completation);
    }

    /**************************************************************************************************/
    public void showCardFormatFails(final SDLCompletation completation) {
        speak(LS(R.string.fail_to_format_the_sd_card), completation);
    }

    /**************************************************************************************************/
    public void showCardFormatInfo(final SDLCompletation userAccept, final SDLCompletation userNotAccept) {
        // With a card error, the question is not asked: the reason is spoken and userNotAccept
        // receives speak's result. Otherwise an alert with Format and Cancel buttons is sent.
        if (this.isCardError) {
            speak(LS(R.string.dashcam_cannot_format_the_sd_card_card_not_detected), userNotAccept);
        } else {
            if (D) Logs.d(TAG, "PRESENT CARD FORMAT");
            final String message1 = LS(R.string.are_you_sure_you_want_to_format_the_sd_card);
            String message2 = LS(R.string.all_the_files_from_card_will_be_lost);

            Alert alert = new Alert();
            alert.setAlertText1(message1);
            alert.setAlertText2(message2);
            alert.setAlertText3(null);
            // The alert stays up for 10000 ms, and only its first line is read aloud.
            alert.setDuration(10000);
            alert.setProgressIndicator(false);
            alert.setTtsChunks(TTSChunkFactory.createSimpleTTSChunks(message1));
            alert.setPlayTone(false);

            // The press listener below compares against custom IDs 10000 and 10001. 10002 belongs
            // to showDashcamError, so neither alert's listener reacts to the other's buttons.
            SoftButton softButtonYes = new SoftButton(SoftButtonType.SBT_TEXT, 10000);
            softButtonYes.setText(LS(R.string.format_sdldashcamview_1));

            SoftButton softButtonNo = new SoftButton(SoftButtonType.SBT_TEXT, 10001);
            softButtonNo.setText(LS(R.string.cancel_sdldashcamview_1));

            ArrayList<SoftButton> softButtons = new ArrayList<SoftButton>();
            softButtons.add(softButtonYes);
            softButtons.add(softButtonNo);
            alert.setSoftButtons(softButtons);

            // The previous format listener is removed before a new one is added, so repeated calls
            // keep one listener.
            if (formatButtonListener != null) {
                getSdlManager().removeOnRPCNotificationListener(FunctionID.ON_BUTTON_PRESS, formatButtonListener);
            }
            formatButtonListener = new OnRPCNotificationListener() {
                @Override
                public void onNotified(RPCNotification rpcNotification) {

                    OnButtonPress obp = (OnButtonPress) rpcNotification;
                    // After Ok, userAccept is called only when a timer sized from message1's
                    // length expires, not at the press itself.
                    if (obp.getCustomButtonName() == 10000) {
                        //the Ok button was pressed
                        Logs.i(TAG, "Ok button pressed");
                        timeoutForMessage(message1, new SDLCompletation() {
                            @Override
                            public void onComplete(boolean success) {
                                if (userAccept != null) {
                                    userAccept.onComplete(success);
                                }
                            }
                        });
                    }
                    // Cancel only logs; neither callback is called from this press.
                    if (obp.getCustomButtonName() == 10001) {
                        //the Cancel button was pressed
                        Logs.i(TAG, "Cancel button pressed");
                    }
                }
            };
            // The listener stays registered after the alert closes, until the next call to this
            // method replaces it.
            getSdlManager().addOnRPCNotificationListener(FunctionID.ON_BUTTON_PRESS, formatButtonListener);

            alert.setOnRPCResponseListener(new OnRPCResponseListener() {
                @Override
                public void onResponse(int correlationId, RPCResponse response) {
                    // The alert's own response, success or failure, goes to userNotAccept with
                    // that flag; userAccept comes only from the Ok press.
                    if (response.getSuccess()) {
                        Logs.i(TAG, "Alert was shown successfully");
                        if (userNotAccept != null) {
                            userNotAccept.onComplete(true);
                        }
                    } else {
                        if (userNotAccept != null) {
                            userNotAccept.onComplete(false);
                        }
                    }
                }

                @Override
                public void onError(int correlationId, Result resultCode, String info) {
                    Logs.e(TAG, "onError: " + resultCode + " | Info: " + info);
                    if (userNotAccept != null) {
                        userNotAccept.onComplete(false);
                    }
                }
            });

            getSdlManager().sendRPC(alert);
        }
    }

    /**************************************************************************************************/
    public void showDashcamError(final SDLCompletation completation) {
        // The alert's first line is the disconnected text and its second line is null. The third
        // line, the one spoken, says settings need a connected dashcam.
        final String message1 = LS(R.string.bluetooth_disconnected);
        String message2 = null;
        String message3 = LS(R.string.dashcam_settings_are_accessible_when_dashcam_is_connected);

        Alert alert = new Alert();
        alert.setAlertText1(message1);
        alert.setAlertText2(message2);
        alert.setAlertText3(message3);
        alert.setDuration(10000);
        alert.setProgressIndicator(false);
        alert.setTtsChunks(TTSChunkFactory.createSimpleTTSChunks(message3));
        alert.setPlayTone(false);

        // Single Ok button with ID 10002, which errorButtonListener matches.
        SoftButton softButtonOk = new SoftButton(SoftButtonType.SBT_TEXT, 10002);
        softButtonOk.setText(LS(R.string.button_ok));

        alert.setSoftButtons(Collections.singletonList(softButtonOk));

        // Replaced on each call, as with the format listener.
        if (errorButtonListener != null) {
            getSdlManager().removeOnRPCNotificationListener(FunctionID.ON_BUTTON_PRESS, errorButtonListener);
        }
        errorButtonListener = new OnRPCNotificationListener() {
            @Override
            public void onNotified(RPCNotification rpcNotification) {

                OnButtonPress obp = (OnButtonPress) rpcNotification;
                // On Ok, completation is called once a timer sized from message1 expires. The
                // alert response below calls it separately, with its own success flag.
                if (obp.getCustomButtonName() == 10002) {
                    //the Ok button was pressed
                    Logs.i(TAG, "Ok button pressed");
                    timeoutForMessage(message1, new SDLCompletation() {
                        @Override
                        public void onComplete(boolean success) {
                            if (completation != null) {
                                completation.onComplete(success);
                            }
                        }
                    });
                }
            }
        };
        getSdlManager().addOnRPCNotificationListener(FunctionID.ON_BUTTON_PRESS, errorButtonListener);

        alert.setOnRPCResponseListener(new OnRPCResponseListener() {
            @Override
            public void onResponse(int correlationId, RPCResponse response) {
                if (response.getSuccess()) {
                    Logs.i(TAG, "Alert was shown successfully");
                    if (completation != null) {
                        completation.onComplete(true);
                    }
                } else {
                    if (completation != null) {
                        completation.onComplete(false);
                    }
                }
            }

            @Override
            public void onError(int correlationId, Result resultCode, String info) {
                Logs.e(TAG, "onError: " + resultCode + " | Info: " + info);
                if (completation != null) {
                    completation.onComplete(false);
                }
            }
        });

        getSdlManager().sendRPC(alert);
    }

    /**************************************************************************************************/
    public void speak(final String message, final SDLCompletation completation) {
        // the same message is not repeated within 5 seconds
        if ((lastSpeakMessage != null) && (lastSpeakMessage.equals(message))) {
            // For example, the same phrase at 0 s and again at 3 s: 3000 < 5000, so the second
            // call completes false and sends nothing. At 6 s the phrase is sent again. A different
            // phrase in between resets the history.
            if (new Date().getTime() - lastSpeakTime.getTime() < 5000) {
                if (completation != null) completation.onComplete(false);
                return;
            }
        }

        // The history is updated before sending, so the 5-second window starts at this send.
        lastSpeakMessage = message;
        lastSpeakTime = new Date();
        // completation is not called here but when the length-based timer below expires.
        sendVoice(message);

        timeoutForMessage(message, new SDLCompletation() {
            @Override
            public void onComplete(boolean success) {
                if (completation != null) completation.onComplete(success);
            }
        });
    }

    /**************************************************************************************************/
    private String LS(int stringResourceID) {
        // Every displayed or spoken string goes through the Language singleton's sdlStringForKey
        // with the resource ID.
        return Language.getInstance().sdlStringForKey(stringResourceID);
    }

    /**************************************************************************************************/
    private void showView(final SDLCompletation completation) {
        Logs.v(TAG, "showView()_____:");
        // The pending text decides the layout: no text means tiles with buttons, text means text
        // with graphic. A layout request is sent only when screen differs from the needed layout,
        // and runShowView runs after it whatever the result.
        if (this.text == null) {
            if (screen != SCREEN.SCREEN_BUTTONS) {
                screenWithButtons(new SDLCompletation() {
                    @Override
                    public void onComplete(boolean success) {
                        runShowView(completation);
                    }
                });
            } else {
                runShowView(completation);
            }
        } else {
            if (screen != SCREEN.SCREEN_TEXT) {
                screenWithText(new SDLCompletation() {
                    @Override
                    public void onComplete(boolean success) {
                        runShowView(completation);
                    }
                });
            } else {
                runShowView(completation);
            }
        }
    }

    /**************************************************************************************************/
    private void runShowView(final SDLCompletation completation) {
        Logs.v(TAG, "runShowView()_________________: ");
        // Buttons, image and text for this screen are added after resetALL and sent together by
        // show at the end.
        resetALL();
        // Buttons are added only while connected: Pause or Start depending on isRecording, then
        // Event and Photo.
        if (isConnected) {
            if (isRecording) {
                addButton(LS(R.string.pause_sdldashcamcontroller), R.drawable.sdl_res_button_pause);
            }
            else{
                addButton(LS(R.string.start_sdldashcamview), R.drawable.sdl_res_button_start);
            }
            addButton(LS(R.string.event_sdldashcamview), R.drawable.sdl_res_button_event);
            addButton(LS(R.string.photo_sdldashcamview), R.drawable.sdl_res_button_snapshot);
        }

        addImage(getImageResID());
        // StringHelpers.split receives 27 as the width. The result is cut at newline characters
        // below, and each piece becomes one addText call; a null result adds no text lines.
        this.text = StringHelpers.split(this.text, 27);
        if(D) Logs.v(TAG, "TEXT_SPLIT = " + this.text);
        if (this.text != null) {
            String[] tokens = this.text.split("\n");

            for (String s : tokens) {
                addText(s);
            }
        }
        // Consumed here, so the next showView uses the tiles layout unless new text is set first.
        this.text = null;
        show(new SDLCompletation() {
            @Override
            public void onComplete(boolean success) {
                if (completation != null) completation.onComplete(success);
            }
        });
    }

    /**************************************************************************************************/
    private int getImageResID() {
        // Priority: the disconnected image first, then -88 while a thumbnail is up, then the
        // sdl_res_cr images when recording or sdl_res_cp images otherwise. Within those, card
        // error beats full and full beats warning. Example: connected, paused, with isCardFull and
        // isCardWarning both true, gives sdl_res_cp_full.
        int resID = R.drawable.sdl_res_disc;

        if (isConnected == false) {
            resID = R.drawable.sdl_res_disc;

        } else if (isThumbnailOn) {
            resID = -88;

        } else {
            resID = isRecording ? R.drawable.sdl_res_cr : R.drawable.sdl_res_cp;

            if (isCardError) {
                resID = isRecording ? R.drawable.sdl_res_cr_err : R.drawable.sdl_res_cp_err;

            } else if (isCardFull) {
                resID = isRecording ? R.drawable.sdl_res_cr_full : R.drawable.sdl_res_cp_full;

            } else if (isCardWarning) {
                resID = isRecording ? R.drawable.sdl_res_cr_warn : R.drawable.sdl_res_cp_warn;
            }
        }

        return resID;
    }

    /**************************************************************************************************/
    private void timeoutForMessage(String message, final SDLCompletation completation) {
        // The wait is message.length() * 5.8 / 42 seconds, truncated to whole seconds, and the
        // count is of characters. Example: 42 characters gives 5.8, so 5 s; 100 characters gives
        // 13.8, so 13 s. Fewer than 8 characters gives 0, so the timer starts with 0.
        final double wordOnMinute = 42;

        int numberOfWords = message.length();
        int time = (int) (numberOfWords * 5.8 / wordOnMinute);

        // stop is called on any timer left by an earlier speak, alert press or thumbnail, and that
        // timer is dropped from the field.
        if (this.timeout != null) {
            this.timeout.stop();
            this.timeout = null;
        }

        this.timeout = new Timeout() {
            @Override
            public void timeoutExpired() {
                // Reports true whenever the timer expires.
                if (completation != null) completation.onComplete(true);
            }
        };
        this.timeout.start(time * 1000);
    }

    /**************************************************************************************************/
    private void runShowWelcomeMessage(SDLCompletation completation) {
        final String welcome = LS(R.string.welcome_to_dashcam_sdldashcamcontroller);

        // Starts loading voice commands and completes true right away, without waiting for loadVR.
        this.isVRLoaded = false;
        loadVR(new SDLCompletation() {
            @Override
            public void onComplete(boolean success) {
               isVRLoaded = true;
            }
        });

        if (completation != null) {
            completation.onComplete(true);
        }
    }

    /**************************************************************************************************/
    private void runShowUpdateMessage(SDLCompletation completation) {
        String welcome = LS(R.string.this_future_is_not_available_in_the_current_firmware);
        String product = LS(R.string.please_open_the_app_and_update_the_firmware);

        // Voice commands load in the background. completation receives showMessageUpdate's success
        // flag, independent of loadVR.
        this.isVRLoaded = false;
        loadVR(new SDLCompletation() {
            @Override
            public void onComplete(boolean success) {
                isVRLoaded = true;
            }
        });
        showMessageUpdate(welcome, product, false, true, false, new SDLCompletation() {
            @Override
            public void onComplete(boolean success) {
                if (completation != null) {
                    completation.onComplete(success);
                }
            }
        });
    }

    /**************************************************************************************************/
    private void prepareMenuAndVR() {
        // Registers seven menu entries and eleven voice commands through the base class, then
        // sends the help prompt. It is called only from the constructor.
        addMenu(LS(R.string.continuous_recording_sdl));
        addMenu(LS(R.string.sd_card_settings_sdldashcamview));
        addMenu(LS(R.string.video_record_time_sdldashcampref));
        addMenu(LS(R.string.event_record_time_sdldashcampref));
        addMenu(LS(R.string.crash_sensor_sdldashcampref));
        addMenu(LS(R.string.park_mode_sdldashcampref));
        addMenu(LS(R.string.format_sd_card_sdldashcamview));
        addVR(LS(R.string.video_sdldashcamcontroller));
        addVR(LS(R.string.event_sdldashcamview));
        addVR(LS(R.string.incident_sdldashcamcontroller));
        addVR(LS(R.string.snapshot_sdldashcamcontroller));
        addVR(LS(R.string.stop_sdldashcamcontroller));
        addVR(LS(R.string.pause_sdldashcamcontroller));
        addVR(LS(R.string.record_sdldashcamcontroller));
        addVR(LS(R.string.start_sdldashcamcontroller));
        addVR(LS(R.string.occurrence_sdldashcamcontroller));
        addVR(LS(R.string.photo_sdldashcamcontroller));
        addVR(LS(R.string.picture_sdldashcamcontroller));
        addCustomHelpPromt();
    }


    /**
     * Builds a prompt from the same phrases as the addVR calls, in the same order. Each phrase is
     * followed by a 300 ms silence chunk, except that record and start are read back to back
     * before one shared silence. The same 21-chunk list is set as both the help prompt and the
     * timeout prompt.
     */
    private void addCustomHelpPromt() {
        List<TTSChunk> chunks;
        chunks = new Vector<TTSChunk>();
        new TTSChunkFactory();
        TTSChunk text = TTSChunkFactory.createChunk(SpeechCapabilities.TEXT, LS(R.string.video_sdldashcamcontroller));
        new TTSChunkFactory();
        TTSChunk silence = TTSChunkFactory.createChunk(SpeechCapabilities.SILENCE, "300");

        new TTSChunkFactory();
        TTSChunk text2 = TTSChunkFactory.createChunk(SpeechCapabilities.TEXT, LS(R.string.event_sdldashcamview));
        new TTSChunkFactory();
        TTSChunk silence2 = TTSChunkFactory.createChunk(SpeechCapabilities.SILENCE, "300");

        new TTSChunkFactory();
        TTSChunk text3 = TTSChunkFactory.createChunk(SpeechCapabilities.TEXT, LS(R.string.incident_sdldashcamcontroller));
        new TTSChunkFactory();
        TTSChunk silence3 = TTSChunkFactory.createChunk(SpeechCapabilities.SILENCE, "300");

        new TTSChunkFactory();
        TTSChunk text4 = TTSChunkFactory.createChunk(SpeechCapabilities.TEXT, LS(R.string.snapshot_sdldashcamcontroller));
        new TTSChunkFactory();
        TTSChunk silence4 = TTSChunkFactory.createChunk(SpeechCapabilities.SILENCE, "300");

        new TTSChunkFactory();
        TTSChunk text5 = TTSChunkFactory.createChunk(SpeechCapabilities.TEXT, LS(R.string.stop_sdldashcamcontroller));
        new TTSChunkFactory();
        TTSChunk silence5 = TTSChunkFactory.createChunk(SpeechCapabilities.SILENCE, "300");

        new TTSChunkFactory();
        TTSChunk text6 = TTSChunkFactory.createChunk(SpeechCapabilities.TEXT, LS(R.string.pause_sdldashcamcontroller));
        new TTSChunkFactory();
        TTSChunk silence6 = TTSChunkFactory.createChunk(SpeechCapabilities.SILENCE, "300");

        new TTSChunkFactory();
        TTSChunk text7 = TTSChunkFactory.createChunk(SpeechCapabilities.TEXT, LS(R.string.record_sdldashcamcontroller));
        new TTSChunkFactory();
        TTSChunk text8 = TTSChunkFactory.createChunk(SpeechCapabilities.TEXT, LS(R.string.start_sdldashcamcontroller));
        new TTSChunkFactory();
        TTSChunk silence7 = TTSChunkFactory.createChunk(SpeechCapabilities.SILENCE, "300");

        new TTSChunkFactory();
        TTSChunk text9 = TTSChunkFactory.createChunk(SpeechCapabilities.TEXT, LS(R.string.occurrence_sdldashcamcontroller));
        new TTSChunkFactory();
        TTSChunk silence9 = TTSChunkFactory.createChunk(SpeechCapabilities.SILENCE, "300");

        new TTSChunkFactory();
        TTSChunk text10 = TTSChunkFactory.createChunk(SpeechCapabilities.TEXT, LS(R.string.photo_sdldashcamcontroller));
        new TTSChunkFactory();
        TTSChunk silence10 = TTSChunkFactory.createChunk(SpeechCapabilities.SILENCE, "300");

        new TTSChunkFactory();
        TTSChunk text11 = TTSChunkFactory.createChunk(SpeechCapabilities.TEXT, LS(R.string.picture_sdldashcamcontroller));
        new TTSChunkFactory();
        TTSChunk silence11 = TTSChunkFactory.createChunk(SpeechCapabilities.SILENCE, "300");

        chunks.add(text);
        chunks.add(silence);
        chunks.add(text2);
        chunks.add(silence2);
        chunks.add(text3);
        chunks.add(silence3);
        chunks.add(text4);
        chunks.add(silence4);
        chunks.add(text5);
        chunks.add(silence5);
        chunks.add(text6);
        chunks.add(silence6);
        chunks.add(text7);
        chunks.add(text8);
        chunks.add(silence7);
        chunks.add(text9);
        chunks.add(silence9);
        chunks.add(text10);
        chunks.add(silence10);
        chunks.add(text11);
        chunks.add(silence11);

        SetGlobalProperties setGlobalProperties = new SetGlobalProperties();

        // Both prompts share one list object.
        setGlobalProperties.setHelpPrompt(chunks);
        setGlobalProperties.setTimeoutPrompt(chunks);

        setGlobalProperties.setOnRPCResponseListener(new OnRPCResponseListener() {
            @Override
            public void onResponse(int correlationId, RPCResponse response) {
                // The result is only logged; there is no retry and no callback to the caller.
                if (response.getResultCode().equals(Result.SUCCESS)) {
                    Logs.v(TAG,"Sync Help setGlobalProperties SUCCESS");
                }else{
                    Logs.e(TAG,"Sync Help setGlobalProperties FAIL");
                }
            }
        });

        getSdlManager().sendRPC(setGlobalProperties);
    }

    /**************************************************************************************************/
    private enum SCREEN {
        /**
         * Layout states held in screen: NONE until a layout is confirmed or after a reset, TEXT
         * after TEXT_WITH_GRAPHIC succeeds, BUTTONS after TILES_WITH_GRAPHIC succeeds.
         */
        SCREEN_NONE,
        SCREEN_TEXT,
        SCREEN_BUTTONS,
    }
}

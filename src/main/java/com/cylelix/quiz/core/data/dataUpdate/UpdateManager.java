/*
 * Drives the data update of a Training through a singleton that listens on the EventBus.
 * startUpdateProcessForTraining asks the server for the content manifest. A newer, compatible
 * version becomes a saved TrainingUpdate whose status picks the next step: download, assets
 * update, a pause at the database step until completePendingTrainingUpdate runs, then completion.
 * Steps report back through UpdateManagerEvent, and onEventMainThread advances, finishes or
 * cancels the update. currentUpdate, currentStep and running are shared by all these calls, and
 * sharedInstance is null until initDataUpdater has run.
 */
package com.cylelix.quiz.core.data.dataUpdate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.cylelix.quiz.core.AppConfiguration;
import com.cylelix.quiz.core.QuizCoreApplication;
import com.cylelix.quiz.core.data.dataUpdate.steps.UpdateManagerAssetsUpdateStep;
import com.cylelix.quiz.core.data.dataUpdate.steps.UpdateManagerCompletionStep;
import com.cylelix.quiz.core.data.dataUpdate.steps.UpdateManagerDatabaseUpdateStep;
import com.cylelix.quiz.core.data.dataUpdate.steps.UpdateManagerDownloadStep;
import com.cylelix.quiz.core.data.dataUpdate.steps.UpdateManagerStep;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.TrainingUpdate;
import com.cylelix.quiz.core.data.model.TrainingUpdateStatus;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.data.serverConnection.ServerConnection;
import com.cylelix.quiz.core.data.serverConnection.ServerRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerRequestSuccessAction;
import com.cylelix.quiz.core.events.UpdateEvent;
import com.cylelix.quiz.core.events.UpdateManagerEvent;
import com.cylelix.quiz.core.utils.ArchivableList;
import com.cylelix.quiz.core.utils.ArchivableMap;
import com.cylelix.quiz.core.utils.JSONUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class UpdateManager 
{
	/**
	 * Package of the platform download provider; its enabled state decides whether an update may
	 * start at all.
	 */
	private static final String DOWNLOAD_MANAGER_PACKAGE_NAME = "com.android.providers.downloads";

	private static UpdateManager sharedInstance;

	public static UpdateManager sharedInstance()
	{
		return sharedInstance;
	}

	public static void initDataUpdater(Context context)
	{
		// The instance is created and registered on the EventBus only once.
		if(sharedInstance == null)
		{
			sharedInstance = new UpdateManager(context);
		}
		// Registration is checked on each call, so a later call can re-register the existing
		// instance without subscribing it twice.
		if(!EventBus.getDefault().isRegistered(sharedInstance))
			EventBus.getDefault().register(sharedInstance);
	}

	/**
	 * Context from the first initDataUpdater call; later calls keep the existing instance and do
	 * not replace it.
	 */
	private Context context;
	/**
	 * Update being processed: set by startUpdate and completeFailedTrainingUpdates, used by step
	 * events, cleared by cancelUpdate.
	 */
	private TrainingUpdate currentUpdate;
	/**
	 * Step object now running, or null between steps and while the update waits at the database
	 * step.
	 */
	private UpdateManagerStep currentStep;
	/**
	 * Tag of the latest version-check request; each new check overwrites it, so callbacks of older
	 * requests see a mismatch and are ignored.
	 */
	private String versionCheckRequestUUID;

	/**
	 * True from the start of an update until it completes or is cancelled, including the wait at
	 * the database step.
	 */
	private boolean running;

	private UpdateManager(Context context)
	{
		this.context = context;
	}


	/**
	 * With no content URL the training is only marked accessible and reported up to date, and with
	 * the download provider disabled the update fails at once. Otherwise a pending update is
	 * resumed right away and the manifest is still requested, so a newer server version can
	 * replace it.
	 */
	public synchronized void startUpdateProcessForTraining(final Training training)
	{
		if(QuizCoreApplication.serverContentBaseURL() == null)
		{
			training.setAccessible(true);
			training.save();

			EventBus.getDefault().post(UpdateEvent.noUpdateAvailableEvent(training));
			Log.d(getClass().getSimpleName(), "WARNING ! Data update is disabled !");
		}
		else if(!downloadManagerEnabled())
		{
			Log.e(getClass().getName(), "Critical error, Download manager disabled !");
			EventBus.getDefault().post(UpdateEvent.updateDidFailEvent(training, UpdateManagerFailureReason.UpdateManagerDisabled));
		}
		else
		{
			if(training.getUpdate() != null)
			{
				startUpdate(training.getUpdate());
			}

			// The current time in milliseconds tags this request; both callbacks compare it with
			// the field to tell whether a newer check has started since.
			final String requestUUID = Long.toString((new Date()).getTime());
			versionCheckRequestUUID = requestUUID;

			String serverAction= "app/com.cylelix.quiz.tom.quizflagsduel/manifest";
			String params = "version=" + training.getVersion();
			ServerRequest request = ServerConnection.requestGET(QuizCoreApplication.serverContentURI(serverAction, params));

			request.setSuccessAction(new ServerRequestSuccessAction()
			{
				@Override
				public void execute(ServerRequest request, JSONObject responseObject, HttpResponse response)
				{
					if(!versionCheckRequestUUID.equals(requestUUID))
					{
						Log.d(getClass().getSimpleName(), "Ignoring request result");
					}
					else
					{
						Log.d(getClass().getSimpleName(), "Handling request result");
						// Only the value under the response key is passed on; a missing key gives
						// null, which fails the type check in the handler.
						handleVersionCheckRequestResult(responseObject.opt("response"), training);
					}
				}
			});
			request.setErrorAction(new ServerRequestErrorAction()
			{

				@Override
				public void execute(ServerRequest request, HttpResponse response, Exception exception)
				{
					if(!versionCheckRequestUUID.equals(requestUUID))
					{
						Log.d(getClass().getSimpleName(), "Ignoring request result");
					}
					else
					{
						EventBus.getDefault().post(UpdateEvent.updateDidFailEvent(training, UpdateManagerFailureReason.NetworkError));
					}
				}
			});
			ServerConnection.sharedInstance().addServerRequest(request);
		}
	}

	private void handleVersionCheckRequestResult(Object rawJsonData, Training training)
	{
		if(!(rawJsonData instanceof JSONObject))
		{
			Log.d(getClass().getSimpleName(), "Critical error, response format is incorrect");
            EventBus.getDefault().post(UpdateEvent.updateDidFailEvent(training, UpdateManagerFailureReason.NetworkError));
		}
		else
		{
			JSONObject jsonData = (JSONObject) rawJsonData;
			// A missing or non-numeric version reads as 0, which counts as no update.
			int updateVersion = jsonData.optInt("version", 0); // safe parsing
			// Example: a training at version 3 with manifest version 3 or 0 is up to date;
			// manifest version 4 goes on to the platform check.
			if(updateVersion == 0 || training.getVersion() >= updateVersion)
			{
				Log.d(getClass().getSimpleName(), "Application already up to date");
				training.setAccessible(true);
				training.save();

				EventBus.getDefault().post(UpdateEvent.noUpdateAvailableEvent(training));
			}
			else
			{
				// A missing requirement defaults to 1, the only platform version this code
				// accepts; a value of 2 or more fails the update.
				int platformVersion = jsonData.optInt("requiredPlatformVersion", 1);
				if(1 < platformVersion)
				{
					Log.d(getClass().getSimpleName(), "Application platform version is 1 while update requires version " + platformVersion);
		            EventBus.getDefault().post(UpdateEvent.updateDidFailEvent(training, UpdateManagerFailureReason.WrongPlatformVersion));
				}
				else
				{
					if(training.getUpdate() != null)
					{
						TrainingUpdate update = training.getUpdate();
						TrainingUpdateStatus status = update.getUpdateStatus();

						// Status values are ordered, so a pending update of another version is
						// cancelled only at or before the database step; one further along is kept
						// and resumed.
						if(update.getVersion() != updateVersion && status.getValue() <= TrainingUpdateStatus.UpdatingDatabase.getValue())
						{
							// Cancel current update if the update version is different from current pending update version
							cancelUpdate(training);
						}
					}

					// Null here either because no update was pending or because it was just
					// cancelled; a pending update of the same version is reused as is.
					if(training.getUpdate() == null)
					{
						try
						{
							TrainingUpdate update = createUpdate(training, jsonData);
							training.setUpdate(update);
							training.save();

							Log.d(getClass().getSimpleName(), "Configuring new update process");
						}
						catch (Exception e)
						{
							e.printStackTrace();

							// If building the update throws, the failure is posted and nothing
							// starts.
							EventBus.getDefault().post(UpdateEvent.updateDidFailEvent(training, UpdateManagerFailureReason.ProcessingError));
							return;
						}
					}
					startUpdate(training.getUpdate());
				}
			}
		}
	}

	/**
	 * Builds and saves a TrainingUpdate from the manifest, starting at the Downloading status;
	 * absent number and string fields become 0 or empty through the opt getters, and the download
	 * folder is created with a single mkdir if missing.
	 */
	private TrainingUpdate createUpdate(Training training, JSONObject jsonData)
	{
		Map<String, Object> properties = new HashMap<>();
		properties.put("assetsManifest", new ArchivableList<>(JSONUtils.jsonArrayToList(jsonData.optJSONArray("assets"))));
		properties.put("changelog", new ArchivableMap<>(JSONUtils.jsonObjectToMap(jsonData.optJSONObject("changelog"))));
		properties.put("requiredPlatformVersion", jsonData.optInt("requiredPlatformVersion"));
		properties.put("rootURL", jsonData.optString("rootURL"));
		properties.put("status", TrainingUpdateStatus.Downloading.getValue());
		properties.put("trainingManifest", new ArchivableMap<>(JSONUtils.jsonObjectToMap(jsonData.optJSONObject("training"))));
		properties.put("updateSize", jsonData.optInt("updateSize"));
		properties.put("userNotifiedNotEnoughSpace", false);
		properties.put("version", jsonData.optInt("version"));

		TrainingUpdate update = new TrainingUpdate(properties);
		update.setTraining(training);
		update.save();

		File assetsDownloadFile = new File(update.downloadFolderPath());
		if(!assetsDownloadFile.exists())
			assetsDownloadFile.mkdir();

		return update;
	}
	
    /**
     * Runs the database step for currentUpdate on a background task, which is what moves an update
     * past the pause at UpdatingDatabase; exceptions are only printed here.
     */
    public synchronized void completePendingTrainingUpdate()
    {
        new AsyncTask<Void, Void, Void>()
		{
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {

                    UpdateManagerDatabaseUpdateStep step = new UpdateManagerDatabaseUpdateStep(currentUpdate, context);
                    step.startProcess();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
				return null;
			}
		}.execute();


    }

    /**
     * Runs the completion step on the calling thread for each stored update matching
     * trainingUpdateToCompleteCondition, pointing currentUpdate at each in turn; an exception ends
     * the loop and skips the rest.
     */
    public synchronized void completeFailedTrainingUpdates()
    {
        List<TrainingUpdate> updates = TrainingUpdate.helper().buildObjects(TrainingUpdate.trainingUpdateToCompleteCondition());

        try
        {
            for(TrainingUpdate update: updates)
            {
                currentUpdate = update;
                UpdateManagerStep step = new UpdateManagerCompletionStep(update, context);
                step.startProcess();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private synchronized void startUpdate(TrainingUpdate update)
	{
		// Posted on every call, even when an update is already running or space turns out to be
		// short.
		EventBus.getDefault().post(UpdateEvent.updateStartedEvent(update.getTraining()));

		// A second start while running restarts only a downloading step; any other step carries on
		// untouched.
		if(running)
		{
			if(currentStep != null)
			{
				if(currentStep.status() == TrainingUpdateStatus.Downloading)
					currentStep.restartProcess();
			}

			Log.d(getClass().getSimpleName(), "Update already running");
		}
		else
		{
			File assetsFile = new File(update.downloadFolderPath());
			long freeSpace = assetsFile.getUsableSpace();
			long updateSize = update.requiredAvailableSpace();

			// Example: 5,500,000 bytes required with 2,000,000 free gives 3,500,000 / 1,000,000 =
			// 3.5, reported as 4 megabytes missing; equal values also fail.
			if(freeSpace <= updateSize)
			{
				EventBus.getDefault().post(UpdateEvent.updateDidFailBecauseMissingSpaceEvent(update.getTraining(), (long)Math.ceil((updateSize - freeSpace) / 1000000f)));
			}
			else
			{
				currentUpdate = update;

				User.currentUser().setUserNotifiedWrongPlatformVersion(false);
				currentUpdate.setUserNotifiedNotEnoughSpace(false);
				currentUpdate.save();

				running = true;
				Log.d(getClass().getSimpleName(), "Starting update process");
				processUpdateCurrentStep(update);
			}
		}
	}

	/**
	 * EventBus delivers this on the main thread because of the method name; steps report their
	 * progress through these events.
	 */
	public void onEventMainThread(UpdateManagerEvent event)
	{
		switch(event.getEventType())
		{
			case StepCompleted:
				Log.d(getClass().getSimpleName(), "Step completed <"+event.getStep().status().toString()+">");
                // executeCompletion runs first, so the next step is chosen from the update's
                // status as that call leaves it.
                event.getStep().executeCompletion(currentUpdate);
				
				if(event.getStep().status() == TrainingUpdateStatus.Completion)
				{
					performUpdateCompletion(currentUpdate);
				}
				else
				{
					processUpdateCurrentStep(currentUpdate);
				}
				break;
				
			case StepFailure:
				Log.d(getClass().getSimpleName(), "Step failure <"+event.getStep().status().toString()+">");
                // The failure is posted before cancelling, while currentUpdate still points at the
                // update that cancelUpdate then clears.
                EventBus.getDefault().post(UpdateEvent.updateDidFailEvent(currentUpdate.getTraining(), UpdateManagerFailureReason.ProcessingError));
                cancelUpdate(currentUpdate.getTraining());
				break;
				
			case FileDownloaded:
				// Each downloaded file's length is added to the stored size, cast to int.
				currentUpdate.setDownloadedSize(currentUpdate.getDownloadedSize() + (int)event.getFile().length());
				currentUpdate.save();
				break;
				
			default:
				break;				
		}
	}

	/**
	 * Creates and starts the step that matches the update's stored status; any exception while
	 * building or starting it cancels the whole update.
	 */
	private synchronized void processUpdateCurrentStep(TrainingUpdate update)
	{
		try
		{
			Log.d(getClass().getSimpleName(), "Processing step <"+update.getUpdateStatus().toString()+">");

			switch(update.getUpdateStatus())
			{
			case Downloading:
				Log.d(getClass().getSimpleName(), "Starting files download process");
				currentStep = new UpdateManagerDownloadStep(update, context);
				break;

			case UpdatingAssets:
				Log.d(getClass().getSimpleName(), "Starting assets update process");
				currentStep = new UpdateManagerAssetsUpdateStep(update, context);
				break;

			case UpdatingDatabase:
				// No step runs here: the update stays running and waits for
				// completePendingTrainingUpdate, while listeners are told an update is available.
				currentStep = null;
				Log.d(getClass().getSimpleName(), "Starting update database step");
                EventBus.getDefault().post(UpdateEvent.updateAvailableEvent(update.getTraining()));
				break;

			case Completion:
				Log.d(getClass().getSimpleName(), "Starting completion update process");
				currentStep = new UpdateManagerCompletionStep(update, context);
				break;

			default:
				currentStep = null;
				break;
			}

			if(currentStep != null)
				currentStep.startProcess();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(getClass().getSimpleName(), "Critical error, an exception was thrown during update, cancelling it");

			cancelUpdate(update.getTraining());
		}
	}

	/**
	 * Stops the current step, resets the shared state and deletes the training's pending update
	 * record; the training is expected to have one.
	 */
	private synchronized void cancelUpdate(Training training)
	{	
		Log.d(getClass().getSimpleName(), "Cancelling update");

		TrainingUpdate update = training.getUpdate();

		currentUpdate = null;

		if(currentStep != null)
			currentStep.cancelProcess();
		currentStep = null;
		running = false;

		update.cancelUpdate();
		// The update is detached from the training before it is deleted, and the training is then
		// saved without it.
		update.setTraining(null);
		update.delete();

		training.setUpdate(null);
		training.save();
	}

	/**
	 * The training takes the new version and a changelog message is chosen. The update record is
	 * then deleted and the current training reloaded before listeners are told.
	 */
	private synchronized void performUpdateCompletion(TrainingUpdate update)
	{	
		Log.d(getClass().getSimpleName(), "Completing update....");

		Training training = update.getTraining();
		training.setVersion(update.getVersion());
		training.save();	

		Map<String, String> messages = (Map) update.getChangelog();
		String message = null;
		if(messages != null)
		{
			// The current language is tried first, then the default one; with neither, or with no
			// changelog, the event carries a null message.
			message = messages.get(training.getCurrentLanguageCode());

			if(message == null)
				message = messages.get(training.getDefaultLanguageCode());
		}

		if(AppConfiguration.ENABLE_CRASHLYTICS)
			Crashlytics.setInt("Data version", update.getVersion());
		
		running = false;
		currentStep = null;
		update.delete();
		Training.reloadCurrentTraining();

		EventBus.getDefault().post(UpdateEvent.updateCompletedEvent(training, message));

		Log.d(getClass().getSimpleName(), "Update process complete");
	}

	/**
	 * Returns true unless the download provider is in one of the three disabled states; the
	 * default and enabled states both count as enabled.
	 */
	private boolean downloadManagerEnabled()
	{
		PackageManager packageManager = this.context.getPackageManager();
		int state = packageManager.getApplicationEnabledSetting(DOWNLOAD_MANAGER_PACKAGE_NAME);
		boolean result = true;

		if(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED)
		{
			result = false;
		}

		return result;
	}
}

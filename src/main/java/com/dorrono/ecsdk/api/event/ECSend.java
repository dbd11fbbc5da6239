/*
 * Sends a batch of local events to the server's /event.send endpoint and copies the ids the server
 * assigns back onto those same event objects. The constructor turns each event into a {type, data}
 * JSON entry, adjusting fields for the server, and sends the request right away. The reply goes
 * through processResult, which matches each returned event to the originals by equals and updates
 * id, thread, status and media. The listener then receives the original list object, changed in
 * place, rather than newly built events.
 */
package com.dorrono.ecsdk.api.event;

import android.content.Context;

import com.dorrono.ecsdk.api.ECAPI;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECAlertEventData;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.api.model.event.ECMessageEventData;
import com.dorrono.ecsdk.api.model.event.ECReportEventData;
import com.dorrono.ecsdk.api.model.event.ECTriggerEventData;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ECSend
{
	private ECAPIListener<List<ECEventBaseData>> mListener;
	/**
	 * The caller's own list; processResult changes its elements and hands this same list back.
	 */
	private List<ECEventBaseData> mEvents;
	private JsonObject mParams;

	public ECSend(Context ctx, ECAPIListener<List<ECEventBaseData>> listener, ECClientData client, List<ECEventBaseData> events)
	{
		mListener = listener;
		mEvents = events;
		mParams = new JsonObject();

		JsonArray eventData = new JsonArray();

		for(ECEventBaseData event : events)
		{
			JsonObject eventJSON = new JsonObject();
			eventJSON.addProperty("type", event.eventType);

			JsonObject data = ECUtils.getAsJSONObject(event);

			// An event for which getAsJSONObject returns null is left out of the request but is
			// still in mEvents.
			if(data != null)
			{
				// A replyId of 0 or less is dropped from the request; a replyId of 5 is kept.
				if(data.has("replyId") && data.get("replyId").getAsInt() <= 0)
					data.remove("replyId");

				// A negative type, say -1, is sent as 0.
				if(data.has("type") && data.get("type").getAsInt() < 0)
				{
					data.remove("type");
					data.addProperty("type", 0);
				}

				// Only the first media item decides the flag: for [photo, video], "media" becomes
				// 1 with "Photo Only" as the default message. If that first type is neither
				// "video" nor "photo", "media" is removed and not replaced.
				if(event.media != null && !event.media.isEmpty())
				{
					data.remove("media");
					switch (event.media.get(0).type)
					{
						case "video":
							data.addProperty("media", 1);
							if( !data.has( "message" ) )
								data.addProperty("message", "Video Only");
							break;

						case "photo":
							data.addProperty("media", 1);
							if( !data.has( "message" ) )
								data.addProperty("message", "Photo Only");
							break;
					}
				}

				// Every event sent has a "message" value, a single space if nothing else set one.
				if(!data.has("message"))
					data.addProperty("message", " ");

				eventJSON.add("data", data);
				eventData.add(eventJSON);
			}
		}

		mParams.add("events", eventData);

		ECAPIListener apiListener = new ECAPIListener()
		{
			@Override
			public void onAPICompleted(Object result)
			{
				processResult((JsonObject)result);
			}

			@Override
			public void onAPIProgress(long current, long total)
			{
				if(mListener != null)
					mListener.onAPIProgress(current, total);
			}

			@Override
			public void onAPIError(ECError error)
			{
				if(mListener != null)
					mListener.onAPIError(error);
			}
		};

		new ECAPI().sendRequest("/event.send", client, mParams, ctx, apiListener);
	}

	protected void processResult(JsonObject jResult)
	{
		if(mListener != null)
		{
			ECError responseError = ECAPI.checkForError(jResult);

			if(responseError != null)
				mListener.onAPIError(responseError);
			else
			{
				try
				{
					List<ECEventBaseData> dataList = new ArrayList<>();
					
					// An explicit null "events" and a missing "events" key are reported as
					// different errors.
					if(jResult.has("events") && jResult.get("events").isJsonNull())
					{
						mListener.onAPIError( new ECError( "Null Events Returned" ) );
						return;
					}

					JsonArray eventsArr = jResult.getAsJsonArray("events");

					if(eventsArr == null)
					{
						mListener.onAPIError( new ECError( "No Events Returned" ) );
						return;
					}

					for(JsonElement result : eventsArr)
					{
						String type = result.getAsJsonObject().get("type").getAsString();
						JsonElement errorJson = result.getAsJsonObject().get("error");
						String error = errorJson != null ? errorJson.getAsString() : null;

						// An entry that has an "error" string is skipped, so the matching original
						// keeps its old id and status.
						if(error != null)
							continue;

						Class dataType;

						switch(type)
						{
							case "alert":
								dataType = ECAlertEventData.class;
								break;
							case "chat":
							case "message":
								dataType = ECMessageEventData.class;
								break;
							case "escanner":
							case "report":
								dataType = ECReportEventData.class;
								break;
							case "trigger":
								dataType = ECTriggerEventData.class;
								break;
							default:
								dataType = ECAlertEventData.class;
								break;
						}
						JsonObject resultData = result.getAsJsonObject().getAsJsonObject("data");
						if(resultData != null)
						{
							// Server media is dropped for every type except triggers, whose parsed
							// media is copied onto the original below.
							if(resultData.has("media") && !type.equalsIgnoreCase("trigger"))
								resultData.remove("media");

							ECEventBaseData newEventData = (ECEventBaseData)(ECUtils.getFromJSON(resultData, dataType));

							// Every original that equals the returned event is updated, not just
							// the first one.
							for(ECEventBaseData eventData : mEvents)
							{
								if(eventData.equals(newEventData))
								{
									eventData.id = newEventData.id;

									// An id of 0 means the server gave no id: the event goes back
									// to status 0 and its retry count goes up by one.
									if(eventData.id == 0)
									{
										eventData.sendingStatus = 0;
										eventData.retryCount++;
									}
									else
									{
										eventData.thread = newEventData.thread;
										// Status 2 marks a sent event, and each of its media items
										// is tied to the new id.
										eventData.sendingStatus = 2;

										if(eventData.media != null && !eventData.media.isEmpty())
											for(ECMediaData md : eventData.media)
												md.eventId = eventData.id;

										// triggers take the media data coming from the server
										if(type.equalsIgnoreCase("trigger") && newEventData.media != null && !newEventData.media.isEmpty())
											eventData.media = newEventData.media;

									}
								}
							}
						}
					}

					// Originals with no matching reply entry are returned with their old fields
					// unchanged.
					mListener.onAPICompleted(mEvents);
				}
				catch(JsonSyntaxException exception)
				{
					Timber.e(exception);
					mListener.onAPIError(new ECError(exception));
				}
			}
		}
	}
}

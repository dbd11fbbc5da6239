/*
 * Asks the server's /event.list endpoint for events after a given date and turns the JSON reply
 * into typed event objects for the caller's listener. The constructor builds the request
 * parameters and sends the request at once, so creating an instance starts the call. The inner
 * listener passes progress and errors straight through and sends completed replies to
 * processResult. processResult picks a data class from each event's "type", strips placeholder
 * images from each item's media, fills in a missing thread, adjusts alerts and reports, and
 * delivers the whole list in one callback.
 */
package com.dorrono.ecsdk.api.event;

import android.content.Context;

import com.dorrono.ecsdk.R;
import com.dorrono.ecsdk.api.ECAPI;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.UTCDateGSONAdapter;
import com.dorrono.ecsdk.api.model.event.ECAlertEventData;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECMessageEventData;
import com.dorrono.ecsdk.api.model.event.ECReportEventData;
import com.dorrono.ecsdk.api.model.event.ECTriggerEventData;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public class ECList
{
	/**
	 * May be null, in which case replies are parsed by no one and results are dropped, since
	 * processResult checks it first.
	 */
	private ECAPIListener<List<ECEventBaseData>> mListener;
	private JsonObject mParams;
	/**
	 * Kept so processResult can load the localized author-name strings after the reply arrives.
	 */
	private Context mCtx;

	public ECList(Context ctx, ECAPIListener<List<ECEventBaseData>> listener, ECClientData client, Date after, Boolean allEvents)
	{
		mListener = listener;
		mParams = new JsonObject();
		mCtx = ctx;

		// The Date adapter fixes how "after" is written, and only @Expose fields are serialized.
		Gson g = new GsonBuilder()
				.registerTypeAdapter(Date.class, new UTCDateGSONAdapter())
				.excludeFieldsWithoutExposeAnnotation()
				.create();

		JsonElement json = g.toJsonTree(after);
		mParams.add("after", json);

		// The "type" filter is added only when allEvents is true; otherwise the request carries
		// "after" alone.
		if(allEvents)
		{
			JsonArray typeJsonArr = new JsonArray();

			typeJsonArr.add("alerts");
			typeJsonArr.add("reports");
			typeJsonArr.add("triggers");

			mParams.add("type", typeJsonArr);
		}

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

		// Sent last, because the request needs mParams to be complete.
		new ECAPI().sendRequest("/event.list", client, mParams, mCtx, apiListener);
	}

	@SuppressWarnings("unchecked")
	protected void processResult(JsonObject jResult)
	{
		if(mListener != null)
		{
			// A reply that checkForError reports as an error never reaches parsing.
			ECError error = ECAPI.checkForError(jResult);

			if(error != null)
				mListener.onAPIError(error);
			else
			{
				try
				{
					JsonArray events = jResult.getAsJsonArray("events");
					List<ECEventBaseData> dataList = new ArrayList<>();

					for(JsonElement result : events)
					{
						JsonObject jResultObj = result.getAsJsonObject();

						if(jResultObj == null)
							continue;

						String type = jResultObj.get("type").getAsString();

						Class dataType;

						// Several server types share a class ("chat" and "message", "escanner" and
						// "report"), and any other value, such as an unknown type, is parsed as an
						// alert.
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

						//  Additional filtering to remove "non" images from the media array.
						JsonArray dataArr = jResultObj.getAsJsonArray("data");
						// An event whose "data" array is missing adds nothing to the result list.
						if(dataArr != null)
						{
							for( JsonElement dataResult : dataArr )
							{
								JsonArray mediaResultsUnfiltered = dataResult.getAsJsonObject().getAsJsonArray( "media" );
								// Each item's media array is rebuilt with only the entries whose
								// URL is not on the ignore list; items with no "media" key stay as
								// they are.
								if( mediaResultsUnfiltered != null && mediaResultsUnfiltered.isJsonArray() )
								{
									//
									//  Build new result set and strip out items on the ignore list.
									//
									JsonArray mediaResultsFiltered = new JsonArray();

									for( JsonElement mediaObj : mediaResultsUnfiltered )
									{
										// Every media entry must be an object with a "url" string.
										String strUrl = mediaObj.getAsJsonObject().get( "url" ).getAsString();
										if( strUrl != null && !isIgnoreListImage( strUrl ) )
										{
											mediaResultsFiltered.add( mediaObj );
										}
									}

									//
									//  Remove old results and add filtered ones.
									//
									dataResult.getAsJsonObject().remove( "media" );
									// This step rewrites the shared JSON tree, so the second pass
									// over dataArr below parses the filtered media.
									dataResult.getAsJsonObject().add( "media", mediaResultsFiltered );
								}
							}

							//  Use filtered data set.
							for(JsonElement dataResult : dataArr)
							{
								//  server does not always set a thread. If no thread value exists create one
								boolean threadExisted = true;
								// A thread added here is a new random UUID for each call, so the
								// same threadless event gets a different thread each time it is
								// listed.
								if(!dataResult.getAsJsonObject().has("thread"))
								{
									dataResult.getAsJsonObject().addProperty("thread", UUID.randomUUID().toString());
									// Alerts whose thread was generated here keep their expiry;
									// only alerts whose thread came from the server have it pushed
									// out.
									threadExisted = false;
								}

								ECEventBaseData event = (ECEventBaseData)ECUtils.getFromJSON(dataResult, dataType);

								//	Remove expiration date from alerts downloaded from the server.
								if( event.eventType == "alert" && threadExisted )
								{
									if( ((ECAlertEventData) event).expiresTimestamp !=  null )
									{
										Calendar c = Calendar.getInstance();
										// A fixed far-future day replaces any server expiry, so
										// downloaded alerts that had one stay unexpired.
										c.set( 2100, Calendar.DECEMBER, 30);

										((ECAlertEventData) event).expiresTimestamp = c.getTime();
									}
								}

								if(event.eventType == "report" && !event.escanner)
								{
									// Reports that are not escanner reports are marked as
									// outgoing.
									event.incoming = false;

									if(event.authorName == null)
									{
										// Only reports are cast here, so this relies on dataType
										// having been ECReportEventData.
										boolean isAnon = ((ECReportEventData)event).anonymous;

										//	reports without an author name are shown as the user's own
										event.authorName = mCtx.getString(isAnon ? R.string.event_author_anonymous : R.string.event_author_myself);
										// Status 2 matches what ECSend sets for an event the
										// server accepted with a nonzero id, so these reports show
										// as already sent and already viewed.
										event.sendingStatus = 2;
										event.viewedTimestamp = event.timestamp;
									}
								}

								dataList.add(event);
							}
						}
					}

					// The listener gets a single callback with every event from every entry, in
					// reply order.
					mListener.onAPICompleted(dataList);
				}
				catch(JsonSyntaxException e)
				{
					Timber.e(e);
					// Only Gson syntax failures while mapping are turned into an ECError for the
					// listener.
					mListener.onAPIError(new ECError(e));
				}
			}
		}
	}

	private boolean isIgnoreListImage( String strUrl )
	{
		// Each placeholder path is listed with both http and https schemes, and the match is an
		// exact, case-sensitive string comparison, so a query string or different host keeps the
		// image.
		List<String> strIgnoreList = Arrays.asList(
				"http://media.example/report_images/logos/report-chat-thumb.png", "https://media.example/report_images/logos/report-chat-thumb.png",
				"http://media.example/report_images/logos/no-image-large.jpg", "https://media.example/report_images/logos/no-image-large.jpg",
				"http://media.example/report_images/logos/ic-lockdown-reason.png", "https://media.example/report_images/logos/ic-lockdown-reason.png",
				"http://media.example/report_images/logos/waiting-for-image.png", "https://media.example/report_images/logos/waiting-for-image.png",
				"https://media.example/report_images/logos/waiting-for-media.png", "http://media.example/report_images/logos/waiting-for-media.png",
				"http://media.example/report_images/logos/image_place_holder.png", "https://media.example/report_images/logos/image_place_holder.png"
		);

		return strIgnoreList.contains(strUrl);
	}
}

/*
 * Builds a feedback form from a JSON question file in the assets. Each question becomes an
 * inflated list row with a title, text, yes and no labels and a radio group, and each group is
 * kept in a map keyed by its question text. On submit, the checked button of every group becomes a
 * score from 1 to 5, or 0 when none is checked. All answers are joined into one string, which is
 * queued as a feedback message and stored. The submit button then disables itself, so each created
 * view sends the form once.
 */
package at.pervasive.rallyeweiz;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import at.pervasive.rallyeweiz.messaging.MsgOutQueue;
import at.pervasive.rallyeweiz.messaging.ViewPagerFragment;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends ViewPagerFragment
	{
	
	private Resources res;
	
	/**
	 * Keyed by the full question text, so two questions with identical text share one entry and
	 * only the later radio group is scored. HashMap iteration also gives no fixed order to the
	 * answers in the sent message.
	 */
	private HashMap<String, RadioGroup> rgroups;
	
	@Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		View view = inflater.inflate(R.layout.feedback_frag, container, false);
		this.res = this.getResources();
		this.rgroups = new HashMap<String, RadioGroup>();

		/* Read feedback questions from asset */
		String json;
		BufferedReader reader = null;
		try
			{
			reader = new BufferedReader(new InputStreamReader(this.getActivity().getAssets().open(this.res.getString(R.string.feedback_questions_file))));
			json = "";
			String ln;
			while((ln = reader.readLine()) != null)
				{
				json += ln;
				}
			// The file must be a JSON array of objects, each with string keys t, q, y and n. A
			// missing key or malformed JSON throws JSONException, which stops building further
			// rows but keeps the rows already added.
			JSONArray questions = new JSONArray(json);
			
			/* Create list of question-views */
			LinearLayout list = (LinearLayout) view.findViewById(R.id.lv_feedbackList);
			for (int i=0; i<questions.length(); i++)
				{
				JSONObject question = questions.getJSONObject(i);
			
				View item = inflater.inflate(R.layout.feedback_layout_listitem, list, false);
				AQuery aq = new AQuery(item);
			
		    	String q_title = question.getString("t");
		    	String q_text = question.getString("q");
		    	aq.id(R.id.tv_q_title).text(q_title);
		    	aq.id(R.id.tv_q_text).text(q_text);
		    	aq.id(R.id.tv_q_yes).text(question.getString("y"));
		    	aq.id(R.id.tv_q_no).text(question.getString("n"));

				RadioGroup rg = (RadioGroup) item.findViewById(R.id.rg_feedbackRadiogroup);
				this.rgroups.put(q_text, rg);
			
				list.addView(item, i);
				}
			}
		catch(IOException e) {}
		catch(JSONException e) {}
		finally {AQUtility.close(reader);}
		
		
		/* Add a listener to the submit button */
		view.findViewById(R.id.b_submitFeedback).setOnClickListener(new View.OnClickListener()
			{
			public final void onClick(View v) 
				{
				String msg = "";
				for (Map.Entry<String, RadioGroup> e : rgroups.entrySet())
					{
					int value;
					switch (e.getValue().getCheckedRadioButtonId())
						{
						case R.id.rb_feedbackRadio5: value = 5; break;
						case R.id.rb_feedbackRadio4: value = 4; break;
						case R.id.rb_feedbackRadio3: value = 3; break;
						case R.id.rb_feedbackRadio2: value = 2; break;
						case R.id.rb_feedbackRadio1: value = 1; break;
						// This covers the case where no button is checked, when
						// getCheckedRadioButtonId returns -1, and scores it 0.
						default: value = 0;
						}
					String question = e.getKey();
					/* truncate questions longer than 40 characters */
					question = question.substring(0,Math.min(40,question.length()));
					// For example, a 50-character question answered with the fourth button adds
					// its first 40 characters followed by :4; to the message.
					msg += String.format("%s:%d;", question, value);
					}
				
				// hand msg to the MsgOutQueue, obtained with the application context
				MsgOutQueue instance = MsgOutQueue.getInstance(getActivity().getApplicationContext());
				int recipient = res.getInteger(R.integer.MSG_TYPE_FEEDBACK);
				// MsgMsg is an inner class of the queue, so it is created through the instance.
				// The recipient value comes from an integer resource, and storeChanges is called
				// right after the message is added.
				instance.messages.addMessage(instance.new MsgMsg(recipient, msg));
				instance.storeChanges();
					
				Toast.makeText(getActivity(), R.string.feedback_sent, Toast.LENGTH_SHORT).show();
				
				// This blocks repeated submissions from this view. A re-created view inflates a
				// fresh button that is enabled again.
				v.setEnabled(false);
				}
			});
		
		
		/* Return inflated and initialized views */
		return view;
		}
	
	}

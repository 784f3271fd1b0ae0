/*
 * Reads a sender key and message index from the launching intent, looks both up in the shared
 * MsgStorage and shows the sender's name, the time in German day-month-year form and the text.
 * Opening marks the message read; the delete button removes it, drops the sender when none remain,
 * asks NewsBase for an inbox refresh and closes the screen.
 */
package at.pervasive.rallyeweiz.messaging;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import at.pervasive.rallyeweiz.NewsBase;
import at.pervasive.rallyeweiz.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows one message of a sender, marks it read and offers to delete it.
 */
public class MessageReaderActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_reader);

		final MsgStorage storage = MsgStorage.getInstance(getApplicationContext(), getResources());
		final int mi = getIntent().getIntExtra("at.jku.pervasive.messaging.MESSAGE_SENDER_KEY_EXTRA", -1);
		final int idx = getIntent().getIntExtra("at.jku.pervasive.messaging.MESSAGE_IDX_EXTRA", -1);
		final MsgStorage.Sender sender = storage.senders.get(mi);
		final MsgStorage.Msg msg = sender.msgs.get(idx);

		((TextView) findViewById(R.id.message_reader_sender)).setText(sender.profile.name);
		((TextView) findViewById(R.id.message_reader_time)).setText(
				new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN).format(new Date(msg.timestamp)));
		((TextView) findViewById(R.id.message_reader_text)).setText(msg.contents);
		msg.setRead();

		findViewById(R.id.message_reader_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				sender.removeMessage(idx);
				// Once the sender's last message is gone the sender itself is removed, so no empty
				// conversation is left in storage.
				if (sender.getNumberOfMessages() == 0) {
					storage.removeSender(mi);
				}
				NewsBase.scheduleInboxRefresh();
				finish();
			}
		});
	}
}

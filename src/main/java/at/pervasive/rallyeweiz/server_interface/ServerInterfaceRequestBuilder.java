package at.pervasive.rallyeweiz.server_interface;

import java.util.ArrayList;

/**
 * Class used for building up a batch request to the server interface update service.
 */
public final class ServerInterfaceRequestBuilder {
	//Reserved types: 3 for message retrieval, 4 for message sending, 5 for profile updating
	public ArrayList<Object> requests;
	
	/**
	 * Callers append the request objects below to this list to build one batch.
	 */
	public ServerInterfaceRequestBuilder() {
		requests = new ArrayList<Object>();
	}
	
	//GET MESSAGES
	public final class GetMessagesRequest {
		/**
		 * Type tag 3 marks message retrieval. Keep it matching the reserved types listed on
		 * requests.
		 */
		private int s = 3;
		private int midx;
		public GetMessagesRequest(int midx) {
			this.midx = midx;
		}
	}
	
	//SEND ONE MESSAGE
	public final class SendMessageRequest {
		/**
		 * Type tag 4 marks sending a single message.
		 */
		private int s = 4;
		private int ti;
		private String body;
		
		public SendMessageRequest(int to_id, String message_text) {
			ti = to_id;
			body = message_text;
		}
	}
	
	//UPDATE USER PROFILE
	public final class UpdateProfileRequest {
		/**
		 * Type tag 5 marks a profile update.
		 */
		private int s = 5;
		private Object profile;
		public UpdateProfileRequest(Object profile_data) {
			profile = profile_data;
		}
	}
}

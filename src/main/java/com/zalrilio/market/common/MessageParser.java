/*
 * Checks and splits one text message into a map from tag to value. A message is set first; parse
 * then trims it, splits it into tag-value pairs and checks the header and the tag count. On
 * success getCMD exposes the result, and on any format error the map is emptied and the exception
 * rethrown. Each parse call clears and reuses the same map object.
 */
package com.zalrilio.market.common;

import com.zalrilio.market.exception.InvalidMessageFormatException;

import java.util.HashMap;

public class MessageParser {

	/**
	 * Maps each tag to its value, or to null for a tag that has none; the map is raw, so values
	 * are cast to String when read.
	 */
	private HashMap cmd = new HashMap();
	private String message;

	public MessageParser() {

		message = null;
	}

	public void setMessage(String message) {

		this.message = message;
	}

	public void clearMessage() {

		message = null;
	}

	public void parse() throws InvalidMessageFormatException {

		try {
			if (message == null)
				throw new InvalidMessageFormatException(null, null, "Null message");

			cmd.clear();

			// Remove unwanted chracter in the beginning
			while (message.length() > 0 &&
					(message.charAt(0) == '\n' ||
					message.charAt(0) == '\r' ||
					message.charAt(0) == '\1'))
				message = message.substring(1, message.length());

			// Remove unwanted chracter at the end
			while (message.length() > 0 &&
					(message.charAt(message.length() - 1) == '\n' ||
					message.charAt(message.length() - 1) == '\r'))
				message = message.substring(0, message.length() - 1);

			// Both delimiters must appear somewhere: 1D separates pairs and 1E separates a tag
			// from its value.
			if (message.indexOf((int)'\u001D') < 0)
				throw new InvalidMessageFormatException(null, null, "Missing TAG_DELIMITER character");

			if (message.indexOf((int)'\u001E') < 0)
				throw new InvalidMessageFormatException(null, null, "Missing DESC_DELIMITER character");

			String[] tagValuePair = message.split(String.valueOf('\u001D'));
			String[] tagValue;

			// Walking backwards means that when a tag appears twice, the earlier occurrence is
			// stored last and wins; duplicates count only once toward the map size checked against
			// TAG_COUNT.
			for (int i = tagValuePair.length - 1; i >= 0; i--) {

				if (tagValuePair[i].indexOf((int)'\u001E') < 0)
					throw new InvalidMessageFormatException(null, null, "Missing DESC_DELIMITER character");

				tagValue = tagValuePair[i].split(String.valueOf('\u001E'));

				// split drops trailing empty strings, so a pair made only of 1E characters gives
				// length 0, and a tag followed by 1E with no value gives length 1.
				if (tagValue.length == 0) {

					throw new InvalidMessageFormatException(null, null, "Missing Tag-Value pair");

				}
				else if (tagValue.length == 1) {

					cmd.put(tagValue[0], null);
				}
				else { // at least 2 elements

					// First element is tag, second is value
					cmd.put(tagValue[0], tagValue[1]);
				}
			}

			if (!cmd.containsKey("ASX"))
				throw new InvalidMessageFormatException(null, null, "Missing HEADER_TAG character");

			// Accepts "GES" only as the value of "ASX".
			if (!"GES".equals(cmd.get("ASX")))
				throw new InvalidMessageFormatException(null, null, "Missing HEADER_VALUE character");

			if (!cmd.containsKey("MSG_TYPE"))
				throw new InvalidMessageFormatException(null, null, "Missing MSG_TYPE_TAG character");

			if (!cmd.containsKey("TAG_COUNT"))
				throw new InvalidMessageFormatException(null, null, "Missing TRAILER_TAG character");

			if ((String)cmd.get("TAG_COUNT") == null)
				throw new InvalidMessageFormatException(null, null, "Missing TRAILER_VALUE");

			if (!Utilities.isNumeric((String)cmd.get("TAG_COUNT")))
				throw new InvalidMessageFormatException(null, null, "TRAILER_VALUE is not an integer");

			// For example, a message holding only ASX, MSG_TYPE and TAG_COUNT needs a count of 3.
			int givenTagCount = Integer.parseInt((String)cmd.get("TAG_COUNT"));

			// TAG_COUNT=<total no. of Tags>,
			//				including TAG_COUNT itself
			if (cmd.size() != givenTagCount)
				throw new InvalidMessageFormatException(
						null,
						null,
						"TAG_COUNT not correct, given: " + givenTagCount + ", actual: " + cmd.size());

			// Verification is passed
		}
		catch (InvalidMessageFormatException imfEx) {

			// Parsing failed, reset
			cmd.clear();

			throw imfEx;
		}
	}

	/**
	 * Returns the live map, which the next parse call clears and refills.
	 */
	public HashMap getCMD() {

		return cmd;
	}
}

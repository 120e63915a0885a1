/*
 * Resolves localized texts through a Spring MessageSource that the container injects into a static
 * field, so static callers can use it. Until that injection happens, or when no MessageSource bean
 * exists, getMessage returns the default text.
 */
package jes.subsystem.s;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/** Texts from Spring's MessageSource when it knows the code, else the given default text. */
@Component
public class MessagesSupport {
	private static MessageSource messageSource;

	@Autowired(required = false)
	public void setMessageSource(MessageSource source) {
		messageSource = source;
	}

	public static String getMessage(String code, Object[] args, String defaultMessage, Locale locale) {
		if (messageSource == null) {
			return defaultMessage;
		}
		return messageSource.getMessage(code, args, defaultMessage, locale != null ? locale : Locale.getDefault());
	}
}

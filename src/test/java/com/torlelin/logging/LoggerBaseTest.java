package com.torlelin.logging;

import static org.junit.Assert.assertEquals;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * Loggers cache their level verdicts until the config version moves on.
 */
public class LoggerBaseTest {

	static class CountingLogger extends LoggerBase {
		int logged;

		@Override
		public LoggerBase withTag(String tag) {
			return this;
		}

		@Override
		public LoggerBase withTagValue(Object tagValue) {
			return this;
		}

		@Override
		protected boolean isLevelEnabled(int level) {
			return level >= Level.INFO_INT;
		}

		@Override
		protected Logger getLog4jLogger() {
			logged++;
			return Logger.getLogger(LoggerBaseTest.class);
		}
	}

	@Test
	public void aConfigChangeReachesEveryLevelNotOnlyTheFirstOneChecked() {
		CountingLogger log = new CountingLogger();
		LoggerBase.lastConfigUpdate.incrementAndGet();
		log.error("checked first");
		log.info("then logged");
		assertEquals(2, log.logged);
	}
}

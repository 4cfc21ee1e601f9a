package com.telratro.consent.gdpr;

public final class R {
	private R() {}

	public static final class string {
		public static final int accept = 2131361792;
		public static final int privacy = 2131361817;
		public static final int terms = 2131361826;
		public static final int no = 2131361815;

		public static final int yes = 2131361827;
		public static final int ok = 2131361816;

		public static final int label1 = 2131361812;
		public static final int label2 = 2131361813;

		public static final int label3 = 2131361814;

		private string() {}
	}
}

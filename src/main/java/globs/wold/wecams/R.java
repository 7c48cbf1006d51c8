package globs.wold.wecams;

public final class R {
	public static final class attr {
	}
	public static final class dimen {
		public static final int padding_large=0x7f040002;

		public static final int padding_medium=0x7f040001;

		public static final int padding_small=0x7f040000;
	}
	public static final class drawable {
		public static final int ic_action_search=0x7f020000;
		public static final int ic_launcher=0x7f020001;
		public static final int info41=0x7f020002;
		public static final int info42=0x7f020003;
		public static final int mainscreen=0x7f020004;
		public static final int mainweb=0x7f020005;
		public static final int more41=0x7f020006;
		public static final int more42=0x7f020007;
		public static final int nop=0x7f020008;
		public static final int share41=0x7f020009;
		public static final int share42=0x7f02000a;
		public static final int toolsinfo4=0x7f02000b;
		public static final int toolsmore4=0x7f02000c;
		public static final int toolsshare4=0x7f02000d;
	}
	public static final class id {
		public static final int RelativeLayout1=0x7f070002;
		public static final int RelativeLayout2=0x7f07000c;
		public static final int adView=0x7f07000d;
		public static final int btnInfo=0x7f07000b;
		public static final int btnMore=0x7f07000a;
		public static final int btnShare=0x7f070009;
		public static final int capt1=0x7f070003;
		public static final int icon=0x7f070008;
		public static final int icon1=0x7f070001;
		public static final int icon2=0x7f070004;
		public static final int lvData=0x7f070006;
		public static final int progressBar1=0x7f070000;
		public static final int tableLayout1=0x7f070005;
		public static final int textView1=0x7f070007;
		public static final int webView1=0x7f07000e;
	}
	public static final class layout {
		public static final int activity_main=0x7f030000;
		public static final int db_item=0x7f030001;
		public static final int db_main=0x7f030002;
		public static final int dialog_layout=0x7f030003;
		public static final int dialog_layout2=0x7f030004;
		public static final int op_item=0x7f030005;
		public static final int op_main=0x7f030006;
		public static final int tv_main=0x7f030007;
	}
	public static final class string {
		public static final int DEVELOPER=0x7f050002;

		public static final int app_name=0x7f050000;

		public static final int msg_share=0x7f050003;

		public static final int title_activity_main=0x7f050001;

		public static final int upMsg1=0x7f050004;

		public static final int upMsg2=0x7f050005;

		public static final int upMsg3=0x7f050006;

		public static final int upMsg4=0x7f050007;

		public static final int upMsg5=0x7f050008;

		public static final int upMsg6=0x7f050009;

		public static final int upMsg7=0x7f05000a;

		public static final int upMsg8=0x7f05000b;
	}
	public static final class style {
		public static final int AppTheme=0x7f060000;
	}
}

/*
 * Public static int constants that BaseFlockedupActivity reads by reflection when it loads, so a
 * click log can show a name instead of a number. getFields finds only public fields, and getInt
 * succeeds only for int fields; any other field is skipped. getFields returns fields in no
 * guaranteed order, so if two fields had the same value, which name the lookup keeps would not be
 * fixed. Adding a field here is enough to have its value logged by name.
 */
package com.lanroto.flockedup;

public final class IdConstants {
    /**
     * A click logs one of these names only when the clicked view's id equals the value written
     * here. Nothing checks the names against the layouts.
     */
    public static final int about_email=0x7f080002;
    public static final int about_version=0x7f080000;
    public static final int about_web=0x7f080001;
    public static final int albumart=0x7f080006;
    public static final int albums_tab=0x7f08003c;
    public static final int artists_tab=0x7f08003b;
    public static final int bt_changenick_refresh=0x7f08001e;
    public static final int bt_connect=0x7f080020;
    public static final int calib_done_button=0x7f080012;
    public static final int calib_done_generic=0x7f080011;
    public static final int calib_done_image=0x7f080013;
    public static final int calib_done_skip=0x7f080010;
    public static final int calib_mic_description=0x7f080015;
    public static final int calib_mic_hint=0x7f080017;
    public static final int calib_mic_image=0x7f080016;
    public static final int calib_mic_skip=0x7f080014;
    public static final int calib_spkr_description=0x7f080019;
    public static final int calib_spkr_hint=0x7f08001a;
    public static final int calib_spkr_image=0x7f08001b;
    public static final int calib_spkr_skip=0x7f080018;
    public static final int calib_spkr_start=0x7f08001c;
    public static final int connecting=0x7f08006a;
    public static final int current=0x7f080009;
    /**
     * dialog_geese, dialog_reconnect and dialog_msg share names with the views onPrepareDialog
     * looks up in the disconnect dialog. Their click logs show these names only if the values
     * match those views' ids.
     */
    public static final int dialog_geese=0x7f080024;
    public static final int dialog_msg=0x7f080026;
    public static final int dialog_reconnect=0x7f080025;
    public static final int duration=0x7f08000b;
    public static final int emptynearby=0x7f080043;
    public static final int emptyplaylist=0x7f080059;
    public static final int et_nick=0x7f08001d;
    public static final int geese=0x7f080069;
    public static final int library_addsong=0x7f080033;
    public static final int library_album=0x7f080031;
    public static final int library_album_banner=0x7f08002e;
    public static final int library_albumart=0x7f080030;
    public static final int library_arrow_left=0x7f08002f;
    public static final int library_artist=0x7f080032;
    public static final int library_avatar=0x7f080035;
    public static final int library_button=0x7f080041;
    public static final int library_item=0x7f08003e;
    public static final int library_nickname=0x7f080036;
    public static final int library_person_banner=0x7f080034;
    public static final int library_playlist_banner=0x7f080038;
    public static final int library_primary=0x7f08003f;
    public static final int library_secondary=0x7f080040;
    public static final int library_sharedcount=0x7f080037;
    public static final int library_songs=0x7f08003a;
    public static final int logo=0x7f080068;
    public static final int menu_about=0x7f08006f;
    public static final int menu_calibrate=0x7f08006d;
    public static final int menu_disconnect=0x7f080070;
    public static final int menu_nickname=0x7f08006e;
    public static final int nextup=0x7f080058;
    public static final int nextup_art=0x7f08005a;
    public static final int nextup_artist=0x7f08005c;
    public static final int nextup_title=0x7f08005b;
    public static final int nextup_user=0x7f08005d;
    public static final int pending_art=0x7f080005;
    public static final int people=0x7f080042;
    public static final int person=0x7f080046;
    public static final int person_avatar=0x7f08004a;
    public static final int person_data=0x7f080047;
    public static final int person_name=0x7f080048;
    public static final int person_songs=0x7f080049;
    public static final int play=0x7f080004;
    public static final int playlist_addsong=0x7f080051;
    public static final int playlist_art=0x7f08004c;
    public static final int playlist_banner=0x7f080050;
    public static final int playlist_button=0x7f08004f;
    public static final int playlist_global=0x7f080055;
    public static final int playlist_item=0x7f08004b;
    public static final int playlist_local=0x7f080053;
    public static final int playlist_name=0x7f080039;
    public static final int playlist_nearby=0x7f080057;
    public static final int playlist_primary=0x7f08004d;
    public static final int playlist_secondary=0x7f08004e;
    public static final int playlist_section_global=0x7f080054;
    public static final int playlist_section_local=0x7f080052;
    public static final int playlist_section_nearby=0x7f080056;
    public static final int progress=0x7f08000a;
    public static final int radar=0x7f080044;
    public static final int lanroto=0x7f08006b;
    public static final int shareall=0x7f08001f;
    public static final int skip=0x7f080003;
    public static final int song=0x7f080007;
    public static final int songprogress=0x7f080008;
    public static final int songradar=0x7f080060;
    public static final int songradar_art=0x7f080063;
    public static final int songradar_artist=0x7f080064;
    public static final int songradar_city=0x7f080067;
    public static final int songradar_refresh=0x7f080061;
    public static final int songradar_shadow=0x7f080045;
    public static final int songradar_tag=0x7f080062;
    public static final int songradar_title=0x7f080065;
    public static final int songradar_who=0x7f080066;
    public static final int songs_tab=0x7f08003d;
    public static final int splash_progress=0x7f08006c;
    /**
     * survey, surveyquestions and survey0 to survey4 share names with the survey views in the
     * disconnect dialog. The same value rule applies to their click logs.
     */
    public static final int survey=0x7f080027;
    public static final int survey0=0x7f080029;
    public static final int survey1=0x7f08002a;
    public static final int survey2=0x7f08002b;
    public static final int survey3=0x7f08002c;
    public static final int survey4=0x7f08002d;
    public static final int surveyquestions=0x7f080028;
    public static final int swipeable_tabs=0x7f08000c;
    public static final int termsofuse=0x7f080021;
    public static final int tutorial_web=0x7f080022;
    public static final int tv_nick=0x7f080023;
    public static final int tv_swipe_center=0x7f08000e;
    public static final int tv_swipe_left=0x7f08000d;
    public static final int tv_swipe_right=0x7f08000f;
    public static final int votedown=0x7f08005f;
    public static final int voteup=0x7f08005e;
}

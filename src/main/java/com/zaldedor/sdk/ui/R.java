package com.zaldedor.sdk.ui;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int fphiuc_barColor = 2130903181;
        public static final int fphiuc_barLength = 2130903182;
        public static final int fphiuc_barWidth = 2130903183;
        public static final int fphiuc_circleColor = 2130903184;
        public static final int fphiuc_contourColor = 2130903185;
        public static final int fphiuc_contourSize = 2130903186;
        public static final int fphiuc_delayMillis = 2130903187;
        public static final int fphiuc_radius = 2130903188;
        public static final int fphiuc_rimColor = 2130903189;
        public static final int fphiuc_rimWidth = 2130903190;
        public static final int fphiuc_spinSpeed = 2130903191;
        public static final int fphiuc_text = 2130903192;
        public static final int fphiuc_textColor = 2130903193;
        public static final int fphiuc_textSize = 2130903194;

        private attr() {
        }
    }

    public static final class color {
        public static final int fphiuc_button_cancel_back = 2131034179;
        public static final int fphiuc_button_cancel_text = 2131034180;
        public static final int fphiuc_button_disabled_text = 2131034181;
        public static final int fphiuc_button_start_back = 2131034182;
        public static final int fphiuc_button_start_text = 2131034183;
        public static final int fphiuc_dot_active_color = 2131034184;
        public static final int fphiuc_dot_inactive_color = 2131034185;

        private color() {
        }
    }

    public static final class dimen {
        public static final int fphiuc_activity_horizontal_margin = 2131099739;
        public static final int fphiuc_activity_vertical_margin = 2131099740;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int fphiuc_a01 = 2131165336;
        public static final int fphiuc_a02 = 2131165337;
        public static final int fphiuc_a03 = 2131165338;
        public static final int fphiuc_a04 = 2131165339;
        public static final int fphiuc_a05 = 2131165340;
        public static final int fphiuc_a06 = 2131165341;
        public static final int fphiuc_a07 = 2131165342;
        public static final int fphiuc_a08 = 2131165343;
        public static final int fphiuc_a09 = 2131165344;
        public static final int fphiuc_a10 = 2131165345;
        public static final int fphiuc_a11 = 2131165346;
        public static final int fphiuc_a12 = 2131165347;
        public static final int fphiuc_a13 = 2131165348;
        public static final int fphiuc_a14 = 2131165349;
        public static final int fphiuc_a15 = 2131165350;
        public static final int fphiuc_a16 = 2131165351;
        public static final int fphiuc_a17 = 2131165352;
        public static final int fphiuc_a18 = 2131165353;
        public static final int fphiuc_a19 = 2131165354;
        public static final int fphiuc_a20 = 2131165355;
        public static final int fphiuc_a21 = 2131165356;
        public static final int fphiuc_a22 = 2131165357;
        public static final int fphiuc_a23 = 2131165358;
        public static final int fphiuc_a24 = 2131165359;
        public static final int fphiuc_a25 = 2131165360;
        public static final int fphiuc_a26 = 2131165361;
        public static final int fphiuc_a27 = 2131165362;
        public static final int fphiuc_a28 = 2131165363;
        public static final int fphiuc_a29 = 2131165364;
        public static final int fphiuc_a30 = 2131165365;
        public static final int fphiuc_a31 = 2131165366;
        public static final int fphiuc_a32 = 2131165367;
        public static final int fphiuc_a33 = 2131165368;
        public static final int fphiuc_a34 = 2131165369;
        public static final int fphiuc_a35 = 2131165370;
        public static final int fphiuc_a36 = 2131165371;
        public static final int fphiuc_a37 = 2131165372;
        public static final int fphiuc_a38 = 2131165373;
        public static final int fphiuc_a39 = 2131165374;
        public static final int fphiuc_a40 = 2131165375;
        public static final int fphiuc_a41 = 2131165376;
        public static final int fphiuc_a42 = 2131165377;
        public static final int fphiuc_b01 = 2131165378;
        public static final int fphiuc_b02 = 2131165379;
        public static final int fphiuc_b03 = 2131165380;
        public static final int fphiuc_b04 = 2131165381;
        public static final int fphiuc_b05 = 2131165382;
        public static final int fphiuc_b06 = 2131165383;
        public static final int fphiuc_b07 = 2131165384;
        public static final int fphiuc_b08 = 2131165385;
        public static final int fphiuc_b09 = 2131165386;
        public static final int fphiuc_b10 = 2131165387;
        public static final int fphiuc_b11 = 2131165388;
        public static final int fphiuc_b12 = 2131165389;
        public static final int fphiuc_b13 = 2131165390;
        public static final int fphiuc_b14 = 2131165391;
        public static final int fphiuc_b15 = 2131165392;
        public static final int fphiuc_b16 = 2131165393;
        public static final int fphiuc_b17 = 2131165394;
        public static final int fphiuc_b18 = 2131165395;
        public static final int fphiuc_b19 = 2131165396;
        public static final int fphiuc_b20 = 2131165397;
        public static final int fphiuc_b21 = 2131165398;
        public static final int fphiuc_b22 = 2131165399;
        public static final int fphiuc_b23 = 2131165400;
        public static final int fphiuc_b24 = 2131165401;
        public static final int fphiuc_b25 = 2131165402;
        public static final int fphiuc_b26 = 2131165403;
        public static final int fphiuc_b27 = 2131165404;
        public static final int fphiuc_b28 = 2131165405;
        public static final int fphiuc_b29 = 2131165406;
        public static final int fphiuc_b30 = 2131165407;
        public static final int fphiuc_b31 = 2131165408;
        public static final int fphiuc_b32 = 2131165409;
        public static final int fphiuc_b33 = 2131165410;
        public static final int fphiuc_b34 = 2131165411;
        public static final int fphiuc_b35 = 2131165412;
        public static final int fphiuc_b36 = 2131165413;
        public static final int fphiuc_b37 = 2131165414;
        public static final int fphiuc_b38 = 2131165415;
        public static final int fphiuc_b39 = 2131165416;
        public static final int fphiuc_b40 = 2131165417;
        public static final int fphiuc_b41 = 2131165418;
        public static final int fphiuc_b42 = 2131165419;
        public static final int fphiuc_checkbutton = 2131165420;
        public static final int fphiuc_checknew = 2131165421;
        public static final int fphiuc_crossbutton = 2131165422;
        public static final int fphiuc_crossnew = 2131165423;
        public static final int fphiuc_pb01 = 2131165424;
        public static final int fphiuc_pb02 = 2131165425;
        public static final int fphiuc_pb03 = 2131165426;
        public static final int fphiuc_phi_nice = 2131165427;
        public static final int fphiuc_poweredby = 2131165428;
        public static final int fphiuc_tickbutton = 2131165429;
        public static final int fphiuc_tips1 = 2131165430;
        public static final int fphiuc_tips2 = 2131165431;
        public static final int phi_nice = 2131165471;

        private drawable() {
        }
    }

    public static final class raw {
        public static final int corp_animation = 2131623936;
        public static final int tipsluz = 2131623938;
        public static final int tipsregistro = 2131623939;
        public static final int tutorial1 = 2131623940;
        public static final int tutorial2 = 2131623941;
        public static final int tutorial3 = 2131623942;
        public static final int wellcome = 2131623943;

        private raw() {
        }
    }

    public static final class string {
        public static final int fphiuc_avoid_backlightings_and_dark_scenarios = 2131689725;
        public static final int fphiuc_awayDevice = 2131689726;
        public static final int fphiuc_blink = 2131689727;
        public static final int fphiuc_cancel = 2131689728;
        public static final int fphiuc_checkingLiveness = 2131689729;
        public static final int fphiuc_error_camera_preview = 2131689730;
        public static final int fphiuc_error_extractor_configuration = 2131689731;
        public static final int fphiuc_error_licenses = 2131689732;
        public static final int fphiuc_error_repeat_step = 2131689733;
        public static final int fphiuc_error_usercontrol_configuration = 2131689734;
        public static final int fphiuc_excellent = 2131689735;
        public static final int fphiuc_facial_register = 2131689736;
        public static final int fphiuc_facial_register_improve = 2131689737;
        public static final int fphiuc_finish = 2131689738;
        public static final int fphiuc_good = 2131689739;
        public static final int fphiuc_improve = 2131689740;
        public static final int fphiuc_improveWord = 2131689741;
        public static final int fphiuc_move_your_device_closer = 2131689742;
        public static final int fphiuc_next = 2131689743;
        public static final int fphiuc_poor = 2131689744;
        public static final int fphiuc_put_your_face_into_the_shape = 2131689745;
        public static final int fphiuc_qr_message = 2131689746;
        public static final int fphiuc_registration_finished = 2131689747;
        public static final int fphiuc_registration_quality = 2131689748;
        public static final int fphiuc_skip = 2131689749;
        public static final int fphiuc_start = 2131689750;
        public static final int fphiuc_tap_start = 2131689751;
        public static final int fphiuc_tap_start_and_follow_the_model = 2131689752;
        public static final int fphiuc_tips = 2131689753;
        public static final int fphiuc_tutorial_know_more = 2131689754;
        public static final int fphiuc_tutorial_no_thanks = 2131689755;
        public static final int fphiuc_tutorial_photo_detector = 2131689756;
        public static final int fphiuc_tutorial_photo_detector_message = 2131689757;
        public static final int fphiuc_tutorial_step1 = 2131689758;
        public static final int fphiuc_tutorial_step1_message = 2131689759;
        public static final int fphiuc_tutorial_step2 = 2131689760;
        public static final int fphiuc_tutorial_step2_message = 2131689761;
        public static final int fphiuc_tutorial_step3 = 2131689762;
        public static final int fphiuc_tutorial_step3_message = 2131689763;

        private string() {
        }
    }

    public static final class styleable {
        public static final int ProgressWheel_fphiuc_barColor = 0;
        public static final int ProgressWheel_fphiuc_barLength = 1;
        public static final int ProgressWheel_fphiuc_barWidth = 2;
        public static final int ProgressWheel_fphiuc_circleColor = 3;
        public static final int ProgressWheel_fphiuc_contourColor = 4;
        public static final int ProgressWheel_fphiuc_contourSize = 5;
        public static final int ProgressWheel_fphiuc_delayMillis = 6;
        public static final int ProgressWheel_fphiuc_radius = 7;
        public static final int ProgressWheel_fphiuc_rimColor = 8;
        public static final int ProgressWheel_fphiuc_rimWidth = 9;
        public static final int ProgressWheel_fphiuc_spinSpeed = 10;
        public static final int ProgressWheel_fphiuc_text = 11;
        public static final int ProgressWheel_fphiuc_textColor = 12;
        public static final int ProgressWheel_fphiuc_textSize = 13;
        public static final int[] ProgressWheel = new int[]{2130903181, 2130903182, 2130903183, 2130903184, 2130903185, 2130903186, 2130903187, 2130903188, 2130903189, 2130903190, 2130903191, 2130903192, 2130903193, 2130903194};

        private styleable() {
        }
    }
}

package es.lorbezo.padelscorepro;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f040020;
        public static int fondo_noche = 0x7f040031;
        public static int ic_launcher_background = 0x7f040036;
        public static int white = 0x7f04005d;

        private color() {}
    }

    public static final class drawable {
        public static int ic_add = 0x7f06005f;
        public static int ic_arrow_back = 0x7f060060;
        public static int ic_arrow_forward = 0x7f060061;
        public static int ic_bolt = 0x7f060062;
        public static int ic_bolt_fill = 0x7f060063;
        public static int ic_check = 0x7f06006a;
        public static int ic_chevron_right = 0x7f06006b;
        public static int ic_close = 0x7f06006c;
        public static int ic_coffee = 0x7f06006d;
        public static int ic_delete = 0x7f06006e;
        public static int ic_emoji_events = 0x7f06006f;
        public static int ic_emoji_events_fill = 0x7f060070;
        public static int ic_groups = 0x7f060071;
        public static int ic_history = 0x7f060072;
        public static int ic_ios_share = 0x7f060073;
        public static int ic_launcher_background = 0x7f060074;
        public static int ic_launcher_foreground = 0x7f060075;
        public static int ic_lock_open = 0x7f060076;
        public static int ic_mic = 0x7f060077;
        public static int ic_music_note = 0x7f060078;
        public static int ic_picture_as_pdf = 0x7f060079;
        public static int ic_play_arrow = 0x7f06007a;
        public static int ic_qr_code_2 = 0x7f06007b;
        public static int ic_remove = 0x7f06007c;
        public static int ic_sensors = 0x7f06007d;
        public static int ic_sensors_fill = 0x7f06007e;
        public static int ic_shuffle = 0x7f06007f;
        public static int ic_sports_score = 0x7f060080;
        public static int ic_sports_tennis = 0x7f060081;
        public static int ic_sports_tennis_fill = 0x7f060082;
        public static int ic_star = 0x7f060083;
        public static int ic_star_fill = 0x7f060084;
        public static int ic_stop_circle = 0x7f060085;
        public static int ic_timer = 0x7f060086;
        public static int ic_tune = 0x7f060087;
        public static int ic_undo = 0x7f060088;
        public static int ic_videocam = 0x7f060089;
        public static int ic_volume_off = 0x7f06008a;
        public static int ic_volume_up = 0x7f06008b;
        public static int ic_workspace_premium = 0x7f06008c;
        public static int ic_workspace_premium_fill = 0x7f06008d;

        private drawable() {}
    }

    public static final class font {
        public static int barlow_bold = 0x7f070000;
        public static int barlow_condensed_bold = 0x7f070001;
        public static int barlow_condensed_extra_bold = 0x7f070002;
        public static int barlow_condensed_semi_bold = 0x7f070003;
        public static int barlow_medium = 0x7f070004;
        public static int barlow_regular = 0x7f070005;
        public static int barlow_semi_bold = 0x7f070006;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class raw {
        public static int intro_video = 0x7f0d0000;
        public static int ovacion = 0x7f0d0001;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_Marcadorpadel2 = 0x7f0f010d;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;

        private xml() {}
    }
}

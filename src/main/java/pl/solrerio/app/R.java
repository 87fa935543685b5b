package pl.solrerio.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_bg            = 0x7f060044;
        public static int splash_bg        = 0x7f060062;

        private color() {}
    }

    public static final class drawable {
        public static int banner_solrerio = 0x7f08004f;
        public static int ic_add_location  = 0x7f08006d;
        public static int ic_bed           = 0x7f08006e;
        public static int ic_bolt          = 0x7f08006f;
        public static int ic_camera        = 0x7f080076;
        public static int ic_car           = 0x7f080077;
        public static int ic_cloud         = 0x7f080078;
        public static int ic_content_copy  = 0x7f080079;
        public static int ic_drag          = 0x7f08007a;
        public static int ic_flashlight    = 0x7f08007b;
        public static int ic_grid          = 0x7f08007c;
        public static int ic_group         = 0x7f08007d;
        public static int ic_hourglass     = 0x7f08007e;
        public static int ic_image         = 0x7f08007f;
        public static int ic_label         = 0x7f080080;
        public static int ic_launcher_fg   = 0x7f080081;
        public static int ic_launcher_vegvisir = 0x7f080082;
        public static int ic_link          = 0x7f080083;
        public static int ic_map           = 0x7f080084;
        public static int ic_mic           = 0x7f080085;
        public static int ic_navigation    = 0x7f080086;
        public static int ic_notif         = 0x7f080087;
        public static int ic_palette       = 0x7f080088;
        public static int ic_pin           = 0x7f080089;
        public static int ic_ruler         = 0x7f08008a;
        public static int ic_schedule      = 0x7f08008b;
        public static int ic_shield        = 0x7f08008c;
        public static int ic_sun           = 0x7f08008d;
        public static int ic_terrain       = 0x7f08008e;
        public static int ic_upload        = 0x7f08008f;
        public static int splash_odin      = 0x7f08009d;
        public static int splash_solrerio = 0x7f08009e;
        public static int ic_building      = 0x7f08009f;
        public static int ic_coffee        = 0x7f0800a0;
        public static int ic_delete        = 0x7f0800a1;
        public static int ic_expand_less   = 0x7f0800a2;
        public static int ic_flag          = 0x7f0800a3;
        public static int ic_folder_open   = 0x7f0800a4;
        public static int ic_notes         = 0x7f0800a5;
        public static int ic_place         = 0x7f0800a6;
        public static int ic_refresh       = 0x7f0800a7;
        public static int ic_share         = 0x7f0800a8;
        public static int ic_trash         = 0x7f0800a9;
        public static int ic_view          = 0x7f0800aa;

        private drawable() {}
    }

    public static final class font {
        public static int atkinson_bold    = 0x7f090000;
        public static int atkinson_light   = 0x7f090001;
        public static int atkinson_medium  = 0x7f090002;
        public static int atkinson_regular = 0x7f090003;
        public static int atkinson_semibold= 0x7f090004;
        public static int barlow_bold      = 0x7f090005;
        public static int barlow_light     = 0x7f090006;
        public static int barlow_medium    = 0x7f090007;
        public static int barlow_regular   = 0x7f090008;
        public static int barlow_semibold  = 0x7f090009;
        public static int dosis_bold       = 0x7f09000a;
        public static int dosis_light      = 0x7f09000b;
        public static int dosis_medium     = 0x7f09000c;
        public static int dosis_regular    = 0x7f09000d;
        public static int dosis_semibold   = 0x7f09000e;
        public static int droidsans_bold   = 0x7f09000f;
        public static int droidsans_regular= 0x7f090010;
        public static int droidsansmono_regular = 0x7f090011;
        public static int noto_sans_runic  = 0x7f090012;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher      = 0x7f0e0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name         = 0x7f0f001c;

        private string() {}
    }

    /** Napisy przycisków okna wyboru koloru (ColorPicker.kt); stałe tekstowe, nie zasoby. */
    public static final class s {
        public static final String ok        = "OK";
        public static final String cancel    = "Anuluj";
        public static final String colorPick = "Zmień";

        private s() {}
    }

    public static final class style {
        public static int Theme_SolreRio  = 0x7f100114;

        private style() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 0x7f120000;
        public static int file_paths          = 0x7f120001;

        private xml() {}
    }
}

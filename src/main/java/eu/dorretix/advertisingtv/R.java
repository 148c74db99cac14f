package eu.dorretix.advertisingtv;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int player_view_surface = 2131296275;
        public static int player_view_texture = 2131296276;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 2131034113;
        public static int logo_im_group = 2131034201;
        public static int logo_square = 2131034202;
        public static int wait_background = 2131034216;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131427329;
        public static int service_name = 2131427481;
        public static int pairing_title = 2131427466;
        public static int pairing_hint = 2131427464;
        public static int pairing_qr_hint = 2131427465;
        public static int pairing_device_id_label = 2131427463;
        public static int pairing_waiting = 2131427467;
        public static int paired_title = 2131427461;
        public static int paired_waiting = 2131427462;
        public static int wait_fetching = 2131427528;
        public static int content_ready = 2131427341;
        public static int content_downloading = 2131427340;
        public static int update_downloading = 2131427526;
        public static int update_installing = 2131427527;
        public static int registering = 2131427479;
        public static int starting = 2131427482;
        public static int no_network_banner = 2131427459;
        public static int device_disabled = 2131427344;
        public static int back_taps_left = 2131427330;
        public static int live_unavailable = 2131427400;
        public static int sync_retry = 2131427521;
        public static int problem_no_network = 2131427473;
        public static int problem_unknown_device = 2131427476;
        public static int problem_server = 2131427474;
        public static int problem_too_many_requests = 2131427475;

        public static int pin_title = 2131427471;
        public static int pin_delete = 2131427468;
        public static int pin_ok = 2131427470;
        public static int pin_wrong = 2131427472;
        public static int pin_locked = 2131427469;

        public static int svc_title = 2131427517;
        public static int svc_hint = 2131427502;
        public static int svc_connection = 2131427494;
        public static int svc_conn_online = 2131427491;
        public static int svc_conn_offline = 2131427490;
        public static int svc_conn_registering = 2131427492;
        public static int svc_conn_unpaired = 2131427493;
        public static int svc_conn_disabled = 2131427489;
        public static int svc_version = 2131427518;
        public static int svc_device = 2131427496;
        public static int svc_device_id = 2131427497;
        public static int svc_customer = 2131427495;
        public static int svc_device_owner = 2131427498;
        public static int svc_storage = 2131427515;
        public static int svc_server = 2131427514;
        public static int svc_none = 2131427508;
        public static int svc_last_error = 2131427504;
        public static int svc_log = 2131427505;
        public static int svc_storage_low = 2131427516;
        public static int svc_reload = 2131427512;
        public static int svc_done_reload = 2131427500;
        public static int svc_restart = 2131427513;
        public static int svc_exit_kiosk = 2131427501;
        public static int svc_network_settings = 2131427506;
        public static int svc_clear_cache = 2131427487;
        public static int svc_done_clear = 2131427499;
        public static int svc_close = 2131427488;

        public static int svc_playing = 2131427510;
        public static int svc_playlist = 2131427511;
        public static int svc_orientation = 2131427509;
        public static int svc_yes = 2131427519;
        public static int svc_no = 2131427507;
        public static int svc_install_update = 2131427503;
    }

    public static final class style {
        private style() {}
        public static int Theme_Kiosk = 2131492906;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131623936;
        public static int device_admin = 2131623937;
        public static int network_security_config = 2131623938;
    }
}

package com.hpplay.happyplay;

public final class RequestParser {
    public String url;
    public float startPosition;
    public byte[] param1Data;
    public byte[] param2Data;
    public String action;

    public RequestParser(String type, byte[] body) {
        com.hpplay.c.i rate;
        this.url = "";
        this.startPosition = 0.0f;
        this.param1Data = null;
        this.param2Data = null;
        this.action = "";
        if (type.equals("play")) {
            try {
                com.hpplay.c.h msg = (com.hpplay.c.h) com.hpplay.a.a_2.a(body);
                if (msg != null) {
                    com.hpplay.c.j loc = msg.a("Content-Location");
                    if (loc == null) {
                        com.hpplay.c.j host = msg.a("host");
                        if (host != null) {
                            this.url = "http://" + host.toString();
                            com.hpplay.c.j path = msg.a("path");
                            if (path != null) {
                                this.url = String.valueOf(this.url) + path.toString();
                            }
                        } else {
                            this.url = "";
                        }
                    } else {
                        this.url = loc.toString();
                    }
                    com.hpplay.c.i start = (com.hpplay.c.i) msg.a("Start-Position");
                    if (start != null) {
                        this.startPosition = start.b();
                    } else {
                        this.startPosition = 0.0f;
                    }
                    rate = (com.hpplay.c.i) msg.a("rate");
                    if (rate != null) {
                        rate.b();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("setProperty")) {
            try {
                com.hpplay.c.h msg = (com.hpplay.c.h) com.hpplay.a.a_2.a(body);
                msg.c();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("action")) {
            try {
                com.hpplay.c.h msg = (com.hpplay.c.h) com.hpplay.a.a_2.a(body);
                com.hpplay.c.l actionVal = (com.hpplay.c.l) msg.a("type");
                com.hpplay.c.h params = (com.hpplay.c.h) ((com.hpplay.c.h) msg.a("params")).a("item");
                this.action = actionVal.toString();
                if (this.action.equals("playlistInsert")) {
                    this.url = params.a("Content-Location").toString();
                    com.hpplay.c.i start2 = (com.hpplay.c.i) params.a("Start-Position");
                    if (start2 != null) {
                        this.startPosition = start2.b();
                    } else {
                        this.startPosition = 0.0f;
                    }
                    ((com.hpplay.c.l) params.a("uuid")).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("stream")) {
            try {
                com.hpplay.c.h msg = (com.hpplay.c.h) com.hpplay.a.a_2.a(body);
                msg.c();
                com.hpplay.c.f param1 = (com.hpplay.c.f) msg.a("param1");
                if (param1 != null) {
                    this.param1Data = param1.a();
                }
                com.hpplay.c.f param2 = (com.hpplay.c.f) msg.a("param2");
                if (param2 != null) {
                    this.param2Data = param2.a();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

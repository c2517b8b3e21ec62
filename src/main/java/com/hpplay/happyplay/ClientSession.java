package com.hpplay.happyplay;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * One AirPlay sender session (X-Apple-Session-ID): the reverse socket its events go to, the
 * connections it used, and what it is doing (a SessionType, 0 for video).
 */
final class ClientSession {
    String sessionId;
    Socket eventSocket;
    List<Socket> sockets = new ArrayList<>();
    int sessionType = SessionType.NONE;
}

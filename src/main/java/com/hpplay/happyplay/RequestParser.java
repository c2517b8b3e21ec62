/*
 * Decodes a property-list request body into public fields, picking the keys by the request type
 * passed in. "play" fills url and startPosition, "action" fills action and, for playlistInsert,
 * also url and startPosition, and "stream" copies the raw param1 and param2 bytes. The constructor
 * first sets every field to a default, so an unknown type leaves those defaults. Each branch
 * catches and prints its exception, so a body that fails to parse or cast keeps the defaults plus
 * any fields filled before the failure.
 */
package com.hpplay.happyplay;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

public final class RequestParser {
    public String url;
    public float startPosition;
    public byte[] param1Data;
    public byte[] param2Data;
    public String action;

    public RequestParser(String type, byte[] body) {
        NSNumber rate;
        this.url = "";
        this.startPosition = 0.0f;
        this.param1Data = null;
        this.param2Data = null;
        this.action = "";
        if (type.equals("play")) {
            try {
                NSDictionary msg = (NSDictionary) PropertyListParser.parse(body);
                if (msg != null) {
                    NSObject loc = msg.objectForKey("Content-Location");
                    if (loc == null) {
                        NSObject host = msg.objectForKey("host");
                        if (host != null) {
                            this.url = "http://" + host.toString();
                            NSObject path = msg.objectForKey("path");
                            if (path != null) {
                                this.url = String.valueOf(this.url) + path.toString();
                            }
                        } else {
                            this.url = "";
                        }
                    } else {
                        this.url = loc.toString();
                    }
                    // A Start-Position that is not a number throws ClassCastException here; the
                    // catch below swallows it after url has already been set.
                    NSNumber start = (NSNumber) msg.objectForKey("Start-Position");
                    if (start != null) {
                        this.startPosition = start.floatValue();
                    } else {
                        this.startPosition = 0.0f;
                    }
                    rate = (NSNumber) msg.objectForKey("rate");
                    if (rate != null) {
                        rate.floatValue();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("setProperty")) {
            try {
                NSDictionary msg = (NSDictionary) PropertyListParser.parse(body);
                msg.count();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("action")) {
            try {
                NSDictionary msg = (NSDictionary) PropertyListParser.parse(body);
                NSString actionVal = (NSString) msg.objectForKey("type");
                // The item dictionary is looked up before action is assigned, so a body without
                // params throws NullPointerException and action stays empty even when type is
                // present.
                NSDictionary params = (NSDictionary) ((NSDictionary) msg.objectForKey("params")).objectForKey("item");
                this.action = actionVal.toString();
                if (this.action.equals("playlistInsert")) {
                    this.url = params.objectForKey("Content-Location").toString();
                    NSNumber startPosition = (NSNumber) params.objectForKey("Start-Position");
                    if (startPosition != null) {
                        this.startPosition = startPosition.floatValue();
                    } else {
                        this.startPosition = 0.0f;
                    }
                    ((NSString) params.objectForKey("uuid")).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("stream")) {
            try {
                NSDictionary msg = (NSDictionary) PropertyListParser.parse(body);
                msg.count();
                NSData param1 = (NSData) msg.objectForKey("param1");
                if (param1 != null) {
                    // A key that is absent leaves its array null, so each of the two arrays must
                    // be checked before use.
                    this.param1Data = param1.bytes();
                }
                NSData param2 = (NSData) msg.objectForKey("param2");
                if (param2 != null) {
                    this.param2Data = param2.bytes();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

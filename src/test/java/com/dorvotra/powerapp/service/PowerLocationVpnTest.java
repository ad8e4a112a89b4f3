/*
 * Drives the location and VPN services as page script does and reads what they send back to the
 * page through loaded and await. The location test grants permissions, enables GPS, plants a
 * geocoder result in the client's private geocoder and simulates a fix. Between waits it runs a
 * marker() script, which tells a fresh report from an old one. The VPN tests sign in against a
 * loopback listener, a closed port and a host that cannot be parsed, and map each callback code to
 * its page message.
 */
package com.dorvotra.powerapp.service;

import static com.dorvotra.powerapp.TestApp.await;
import static com.dorvotra.powerapp.TestApp.idle;
import static com.dorvotra.powerapp.TestApp.loaded;
import static com.dorvotra.powerapp.TestApp.service;
import static com.dorvotra.powerapp.TestApp.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.dorvotra.powerapp.AppTestRunner;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.baidu.location.LocationClient;
import com.sangfor.ssl.SangforAuth;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Location and VPN through their stand-ins, called as a page calls them. */
@RunWith(AppTestRunner.class)
public class PowerLocationVpnTest {
    private WindowActivity root;

    @Before
    public void openRoot() {
        root = window("root", "index.html").get();
    }

    @Test
    public void locationReportsEachScanSpanUntilClosed() throws Exception {
        shadowOf(PowerApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) root.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "海淀区中关村大街1号");
        address.setLocality("北京市");
        address.setPostalCode("100080");
        PowerLocation location = service("pexLocation");
        // Closing first makes openLocation start from a stopped client, whatever an earlier test
        // left behind.
        location.closeLocation(1);
        location.openLocation(1);
        // The geocoder is a private field of the client, reached by reflection to plant the
        // address it returns.
        java.lang.reflect.Field geocoder = LocationClient.class.getDeclaredField("mGeocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(location.mLocationClient)).setFromLocation(Collections.singletonList(address));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.98);
        fix.setLongitude(116.31);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // Waiting 5000 ms covers one report interval, so the fix is taken and geocoded.
        idle(5000);
        // Each report calls PowerGPS.onChange with latitude, longitude, address line, city and
        // postcode, in that order.
        String report = "javascript:javascript:PowerGPS.onChange(39.98,116.31,'海淀区中关村大街1号','北京市','100080');";
        assertEquals(report, loaded(1));
        // marker() becomes the latest script, so the next matching report has to be a new one.
        root.execScript(root.getWebView("root"), "marker()");
        idle(5000);
        assertEquals("reported again a span later", report, loaded(1));

        location.openLocation(1);
        // The geocoder is read again from the client after reopening, so the address is planted on
        // whichever client now serves requests.
        shadowOf((Geocoder) geocoder.get(location.mLocationClient)).setFromLocation(Collections.singletonList(address));
        root.execScript(root.getWebView("root"), "marker()");
        idle(5000);
        assertEquals("opening again restarts", report, loaded(1));

        location.closeLocation(1);
        root.execScript(root.getWebView("root"), "marker()");
        // Ten seconds, two intervals, pass with marker() still last, so no report follows closing.
        idle(10000);
        assertEquals("javascript:marker()", loaded(1));
    }

    @Test
    public void vpnSignsInThroughTheGatewayOnThisMachine() throws Exception {
        PowerVpn vpn = service("pexVpn");
        // A loopback socket that only listens is the gateway here; the test never accepts on it.
        try (ServerSocket gateway = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            vpn.login(1, "127.0.0.1", gateway.getLocalPort(), "user", "secret");
            String ok = "javascript:javascript:PowerVpn.onReturn(1,'VPN登录成功');";
            assertEquals(ok, await(1, ok));
            // getModuleUsed is 1 while signed in and returns to 0 once logout's work has run after
            // idle(0).
            assertEquals(1, SangforAuth.getInstance().getModuleUsed());
            vpn.logout(1);
            idle(0);
            assertEquals(0, SangforAuth.getInstance().getModuleUsed());

            // An empty password is refused with a message naming the missing credential.
            vpn.login(1, "127.0.0.1", gateway.getLocalPort(), "user", "");
            String refused = "javascript:javascript:PowerVpn.onReturn(0,'VPN认证失败:missing user or password');";
            assertEquals(refused, await(1, refused));
        }
        int closed;
        // Closing the socket at once leaves a port with no listener, so the login fails as
        // unreachable.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        vpn.login(1, "127.0.0.1", closed, "user", "secret");
        String fail = "javascript:javascript:PowerVpn.onReturn(0,'VPN 初始化失败，错误信息:gateway unreachable";
        String last = loaded(1);
        // Polls up to 500 times every 10 ms (about 5 s) because the failure arrives from another
        // thread; only the prefix is checked because the message goes on after it.
        for (int i = 0; i < 500 && !last.startsWith(fail); i++) {
            Thread.sleep(10);
            last = loaded(1);
        }
        assertTrue(last, last.startsWith(fail));

        // "[1" cannot be parsed as a host, so the server address fails to resolve.
        vpn.login(1, "[1", 443, "user", "secret");
        idle(0);
        assertEquals("javascript:javascript:PowerVpn.onReturn(0,'vpn服务器地址信息解析失败');", loaded(1));
    }

    @Test
    public void eachVpnCallbackCodeGivesItsMessage() {
        PowerVpn vpn = service("pexVpn");
        // A failing login runs first; each case below overwrites its message.
        vpn.login(1, "[1", 1, "", "");
        idle(0);
        // Each case holds a result code, an auth type and the message prefix expected after
        // onReturn(0,'.
        Object[][] cases = {{-1, 0, "VPN认证失败:"}, {-2, 0, "VPN 初始化失败，错误信息:"}, {-3, 0, "VPN RESULT_VPN_L3VPN_FAIL"},
                {4, 0, "VPN 登录取消"}};
        for (Object[] c : cases) {
            vpn.vpnCallback((Integer) c[0], (Integer) c[1]);
            assertTrue(loaded(1), loaded(1).startsWith("javascript:javascript:PowerVpn.onReturn(0,'" + c[2]));
        }
        root.execScript(root.getWebView("root"), "marker()");
        // Code 2 with auth type 2 sends nothing to the page, so marker() stays the latest script.
        vpn.vpnCallback(2, 2);
        assertEquals("auth type 2 waits", "javascript:marker()", loaded(1));
    }
}

// Stands in for the web pages and images the app fetches: FAQ, terms, the Share'NGo mobile site, and generated PNGs for news and tutorial.
package com.syrinex.stubs;

import static com.syrinex.stubs.LocalServers.o;
import static com.syrinex.stubs.LocalServers.str;
import static com.syrinex.stubs.LocalServers.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syrinex.stubs.LocalServers.Req;
import com.syrinex.stubs.LocalServers.Res;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class Pages {
	/**
	 * Six hex digits followed by a width and height of 1–4 digits each; anything else is 404.
	 */
	static final Pattern IMAGE = Pattern.compile("/img/([0-9a-fA-F]{6})-(\\d{1,4})x(\\d{1,4})\\.png");

	/** /img/RRGGBB-WxH.png: a W×H picture in that colour with a lighter band. */
	static Res image(Req r) throws Exception {
		Matcher m = IMAGE.matcher(r.path);
		// Zero sizes are refused before drawing because BufferedImage needs positive sizes; the
		// pattern caps each size at 9999.
		if (!m.matches() || Integer.parseInt(m.group(2)) == 0 || Integer.parseInt(m.group(3)) == 0) return notFound();
		int w = Integer.parseInt(m.group(2)), h = Integer.parseInt(m.group(3));
		// The hex digits are read as 0xRRGGBB.
		Color c = new Color(Integer.parseInt(m.group(1), 16));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.setColor(c.brighter().brighter());
		// The band covers the middle fifth, at least one row tall. For h = 100 it spans rows
		// 40–59, and for h = 3 it is row 1 alone.
		g.fillRect(0, h * 2 / 5, w, Math.max(1, h / 5));
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Res(200, "image/png", out.toByteArray());
	}

	static Res page(Req r) throws Exception {
		// The page key is the host and path, without port or query.
		String key = r.host + r.path;
		if (key.equals("api.app-backend.example/faq.html")) return file("faq.html");
		if (key.equals("api.app-backend.example/terms.html")) return file("terms.html");
		if (r.host.equals("mobile.sharengo.it") && r.path.equals("/")) {
			JsonArray cars = new JsonArray();
			// Lists providerID 1500 straight from the shared fleet, without a booking check, so
			// booked vehicles still appear.
			for (JsonObject v : Fleet.vehicles)
				if (v.get("providerID").getAsInt() == 1500)
					cars.add(o("plate", str(v, "plates"), "lat", v.get("geoLat"), "lon", v.get("geoLng"), "battery", v.get("fuel"), "address", str(v, "address")));
			Res res = file("sharengo.html");
			// Replaces the template's %CARS% placeholder with {"data":[...]} JSON, and keeps the
			// content type set by file.
			return text(200, res.type, new String(res.body, StandardCharsets.UTF_8).replace("%CARS%", LocalServers.G.toJson(o("data", cars))));
		}
		return notFound();
	}

	static Res file(String name) throws Exception {
		// Every file is served as UTF-8 HTML; a missing file throws, and serve answers 500.
		return new Res(200, "text/html; charset=UTF-8", Files.readAllBytes(new File(LocalServers.dir, "data/pages/" + name).toPath()));
	}

	static Res notFound() {
		return text(404, "text/html; charset=UTF-8", "<!DOCTYPE html><html><body><h1>Not found</h1></body></html>");
	}
}

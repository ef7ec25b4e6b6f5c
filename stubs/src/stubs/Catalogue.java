/* Part of the stand-in for the 她 shop server (client.api.ns.cn), which cannot be had here: see ShopServer. */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in shop's goods, read from the classpath file /stubs/catalogue.txt (its header describes the format).
 * Each ShopServer loads its own copy, so the comments added at run time stay with that server.
 */
final class Catalogue {
	static final String IMG = "http://client.api.ns.cn/img/";

	record Sort(long id, long parent, String name) {}
	record Variant(long id, String name, Goods goods) {}
	record Comment(String user, String time, String text) {}
	record Home(int type, Goods goods, String image, boolean pricePending) {}

	static final class Goods {
		long id;
		Sort second;
		String name, brand, time, content;
		BigDecimal price, mart;
		int popularity, pictures;
		final List<Variant> variants = new ArrayList<>();
		final List<Comment> comments = new ArrayList<>();

		String picture(int n) {
			return IMG + "g" + id + "_" + n + ".png";
		}
	}

	int version;
	String downurl;
	final List<Sort> sorts = new ArrayList<>(), seconds = new ArrayList<>();
	final Map<Long, Goods> goods = new LinkedHashMap<>();
	final Map<Long, Variant> variants = new HashMap<>();
	final List<Home> home = new ArrayList<>();

	static Catalogue load() throws IOException {
		Catalogue c = new Catalogue();
		try (InputStream in = Catalogue.class.getResourceAsStream("/stubs/catalogue.txt")) {
			if (in == null)
				throw new IOException("/stubs/catalogue.txt is not on the classpath");
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			int n = 0;
			for (String line; (line = r.readLine()) != null;) {
				n++;
				if (line.isBlank() || line.startsWith("#"))
					continue;
				try {
					c.add(line.split("\t", -1));
				} catch (RuntimeException e) {
					throw new IOException("catalogue.txt line " + n + ": " + e.getMessage(), e);
				}
			}
		}
		c.defaultVariants();
		return c;
	}

	void addLines(String... lines) {
		for (String line : lines)
			add(line.split("\t", -1));
		defaultVariants();
	}

	private void defaultVariants() {
		for (Goods g : goods.values())
			if (g.variants.isEmpty())
				addVariant(new Variant(g.id, "", g));
	}

	private void add(String[] f) {
		switch (f[0]) {
		case "app" -> {
			version = Integer.parseInt(f[1]);
			downurl = f[2];
		}
		case "sort" -> sorts.add(new Sort(Long.parseLong(f[1]), 0, f[2]));
		case "second" -> seconds.add(new Sort(Long.parseLong(f[1]), Long.parseLong(f[2]), f[3]));
		case "goods" -> {
			Goods g = new Goods();
			g.id = Long.parseLong(f[1]);
			g.second = seconds.stream().filter(s -> s.id() == Long.parseLong(f[2])).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("no subcategory " + f[2]));
			g.name = f[3];
			g.brand = f[4];
			g.price = new BigDecimal(f[5]);
			g.mart = new BigDecimal(f[6]);
			g.time = f[7];
			g.popularity = Integer.parseInt(f[8]);
			g.pictures = Integer.parseInt(f[9]);
			g.content = f[10];
			if (goods.put(g.id, g) != null)
				throw new IllegalArgumentException("goods " + g.id + " twice");
		}
		case "var" -> addVariant(new Variant(Long.parseLong(f[2]), f[3], goods(f[1])));
		case "comment" -> goods(f[1]).comments.add(new Comment(f[2], f[3], f[4]));
		case "home" -> home.add(new Home(Integer.parseInt(f[1]), goods(f[2]), IMG + f[3], f[4].equals("待定")));
		default -> throw new IllegalArgumentException("unknown record " + f[0]);
		}
	}

	private void addVariant(Variant v) {
		if (variants.put(v.id(), v) != null)
			throw new IllegalArgumentException("variant id " + v.id() + " twice");
		v.goods().variants.add(v);
	}

	private Goods goods(String id) {
		Goods g = goods.get(Long.parseLong(id));
		if (g == null)
			throw new IllegalArgumentException("no goods " + id);
		return g;
	}

	/** The goods of that id, or null (also for an id that is not a number). */
	Goods find(String id) {
		try {
			return id == null ? null : goods.get(Long.parseLong(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

/*
 * Drives the converters end to end inside the started game. write builds each sample file, a
 * converter writes a .printr, and BoxReader or ConvertedSectionReader reads it back to check the
 * header type, count, extent and first colour. Other tests cover the missing-file list, error
 * reporting through the convert handler's background queue, and RGB-only colours through the
 * converters' default methods. They also cover converted sections with their truncation and the
 * release of file handles. Every test first calls inputDir, which starts the game on first use and
 * creates the input folder, so all tests share one run folder.
 */
package shop.dream.blockprintr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.gltf.loader.BoxReader;
import app.gltf.loader.ConversionMetadata;
import app.gltf.loader.ConvertHandler;
import app.gltf.loader.ConvertSettings;
import app.gltf.loader.ConvertedSectionReader;
import app.gltf.loader.FileConverter;
import app.gltf.loader.MeshData;
import app.gltf.loader.ModelConverter;
import app.gltf.loader.ModelData;
import app.gltf.loader.PathResolver;
import app.gltf.loader.PlyConverter;
import app.gltf.loader.PrintSettings;
import app.gltf.loader.PrintrFiles;
import app.gltf.loader.RawPoint;
import app.gltf.loader.SampleGrid;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import shop.dream.blockprintr.files.utils.SupportedFileType;

/**
 * Each input format converts through the reader SupportedFileType gives, and the .printr reads back with
 * its count, size and first colour. The sample is a quad (0,0,0) (2,0,0) (2,3,4) (0,3,4): four red points, or
 * two red or textured triangles; point-cloud formats swap Y with Z and invert Z, so their size is 2 x 4 x 3.
 */
class ConvertTest {
	/**
	 * Corner order 0,1,2,3 lets the triangles (0,1,2) and (0,2,3) cover the quad; the extents are
	 * 2 in x, 3 in y and 4 in z.
	 */
	static final float[][] QUAD = {{0, 0, 0}, {2, 0, 0}, {2, 3, 4}, {0, 3, 4}};
	/** The texture's one colour. */
	static final int TEX = 0x0080FF;

	/**
	 * Columns are the sample name, the type whose reader is used, the type stored in the header,
	 * the scan type, the record count (4 points or 2 triangles), the rounded x y z extent and the
	 * first record's colour. LAS rows expect 65535 because those samples store 16-bit colour.
	 */
	@ParameterizedTest
	@CsvSource({
			"cloud.las, LAS, LAZ, POINTS, 4, 2 4 3, 65535 0 0",
			"scan.laz, LAZ, LAZ, POINTS, 4, 2 4 3, 65535 0 0",
			"ascii.ply, PLY, PLY, POINTS, 4, 2 4 3, 255 0 0",
			"asciifaces.ply, PLY, PLY, TRIANGLES, 2, 2 4 3, 255 0 0",
			"little.ply, PLY, PLY, TRIANGLES, 2, 2 4 3, 255 0 0",
			"big.ply, PLY, PLY, POINTS, 4, 2 4 3, 255 0 0",
			"facecolor.ply, PLY, PLY, TRIANGLES, 2, 2 4 3, 255 0 0",
			"deep.ply, PLY, PLY, POINTS, 4, 2 4 3, 255 0 0",
			"deepascii.ply, PLY, PLY, POINTS, 4, 2 4 3, 255 0 0",
			"cloudpts.pts, PTS, PTS, POINTS, 4, 2 4 3, 255 0 0",
			"cloudxyz.xyz, XYZ, XYZ, POINTS, 4, 2 4 3, 255 0 0",
			"colors.glb, GLB, GLB, TRIANGLES, 2, 2 3 4, 255 0 0",
			"textured.glb, GLB, GLB, TRIANGLES, 2, 2 3 4, 0 128 255",
			"model.gltf, GLTF, GLTF, TRIANGLES, 2, 2 3 4, 0 128 255",
			"colorsobj.obj, OBJ, OBJ, TRIANGLES, 2, 2 3 4, 255 0 0",
			"texturedobj.obj, OBJ, OBJ, TRIANGLES, 2, 2 3 4, 0 128 255",
			"faces.dxf, DXF, DXF, TRIANGLES, 2, 2 4 3, 255 0 0",
			"points.dxf, DXF, DXF, POINTS, 4, 2 4 3, 255 0 0"})
	void convertsAndReadsBack(String name, SupportedFileType type, String infoType, String scanType, int count, String size, String rgb) throws Exception {
		Path input = inputDir();
		write(input, name);
		// Writes to the stripped name while the lookup below passes the sample name to printrFile,
		// so both must resolve to the same file for the assertions to run.
		type.getReader().convert(input.resolve(name).toFile(), PathResolver.stripExtension(name) + ".printr", p -> {});

		Path printr = PathResolver.printrFile(name);
		// Opened with true, the reader gives the stored header settings; the second reader, opened
		// with false, gives the records and bounds.
		try (BoxReader info = new BoxReader(printr, true)) {
			ConvertSettings settings = info.getScanFileInfo();
			assertEquals(infoType, settings.fileType.name());
			assertEquals(scanType, settings.scanType.name());
			assertEquals(count, settings.pointCount);
		}
		try (BoxReader reader = new BoxReader(printr, false)) {
			assertEquals(count, reader.getTotalCount());
			assertEquals(size, fmt(reader.getMaxX() - reader.getMinX(), reader.getMaxY() - reader.getMinY(), reader.getMaxZ() - reader.getMinZ()));
			// A point scan yields its first point. A triangle scan yields the first vertex of its
			// first triangle, which is quad corner 0 in the OBJ and glTF samples.
			RawPoint first = reader.isPointScan() ? reader.readNextRawPoint() : reader.readNextRawTriangle().first;
			// fmt rounds each channel, so a value such as 254.6 still reads as 255.
			assertEquals(rgb, fmt(first.r, first.g, first.b));
		}
	}

	/** PlyConverter, the PLY reader's twin that nothing in the mod picks, reads the same samples alike. */
	@ParameterizedTest
	@CsvSource({"facecolor.ply, 2", "deep.ply, 4", "deepascii.ply, 4"})
	void plyTwinReadsAlike(String name, int count) throws Exception {
		Path input = inputDir();
		write(input, name);
		// A separate name keeps this output apart from the one the main reader writes for the same
		// sample.
		Path printr = PathResolver.printrFile("twin" + name);
		new PlyConverter().convert(input.resolve(name).toFile(), printr.getFileName().toString(), p -> {});
		try (BoxReader info = new BoxReader(printr, true)) {
			assertEquals("PLY", info.getScanFileInfo().fileType.name());
			assertEquals(count, info.getScanFileInfo().pointCount);
		}
		try (BoxReader reader = new BoxReader(printr, false)) {
			RawPoint first = reader.isPointScan() ? reader.readNextRawPoint() : reader.readNextRawTriangle().first;
			// All three samples have red vertices, so the first record is red whether it is a
			// point or a triangle corner.
			assertEquals("255 0 0", fmt(first.r, first.g, first.b));
		}
	}

	/** The header's missing files are the referenced files that are not on disk, and only those. */
	@Test
	void missingFilesAreTheAbsentOnes() throws Exception {
		Path input = inputDir();
		write(input, "texturedobj.obj");
		// Converts twice: once with tex.png present, then after deleting it. Distinct output names
		// are needed because ObjFileConverter.convert returns at once when its output already
		// exists.
		for (String out : new String[]{"allthere.printr", "notex.printr"}) {
			boolean notex = out.startsWith("notex");
			if (notex)
				Files.delete(input.resolve("tex.png"));
			SupportedFileType.OBJ.getReader().convert(input.resolve("texturedobj.obj").toFile(), out, p -> {});
			try (BoxReader info = new BoxReader(PathResolver.printrFile(out), true)) {
				// Only the absent texture counts as missing; the .mtl is still present in both
				// runs.
				assertEquals(notex, info.getScanFileInfo().hasMissingFiles());
				if (notex)
					assertEquals("tex.png", info.getScanFileInfo().missingFilesSummary());
			}
		}
	}

	/** A file the reader cannot read is kept as an error under its name with the details, and leaves no .printr. */
	@Test
	void brokenFileIsKeptAsError() throws Exception {
		// The header promises 4 points but only one follows, which the PTS reader reports as not
		// enough lines.
		Files.writeString(inputDir().resolve("broken.pts"), "4\n0 0 0\n");
		ConvertHandler handler = PrintrMod.getConvertHandler();
		handler.convertFiles(List.of("broken.pts"));
		// Polls up to 100 times at 50 ms, about 5 s, until the error is recorded and no conversion
		// is running.
		for (int i = 0; i < 100 && (handler.getErrors().get("broken.pts") == null || handler.getCurrentProgress() != null); i++)
			Thread.sleep(50);
		assertEquals("Failed to convert PTS file: broken.pts", handler.getErrors().get("broken.pts").describe());
		assertTrue(handler.getErrors().get("broken.pts").detail().contains("Not enough lines"));
		// A failed conversion leaves neither an output file nor a print entry.
		assertFalse(Files.exists(PathResolver.printrFile("broken.pts")));
		assertNull(handler.getPrint("broken.printr"));

		// a model with nothing in it is an error too, not an empty print
		Files.writeString(inputDir().resolve("empty.obj"), "");
		// An empty OBJ has no vertices, so ObjFileConverter throws "No vertices found" and reports
		// it rather than writing a print.
		handler.convertFiles(List.of("empty.obj"));
		for (int i = 0; i < 100 && (handler.getErrors().get("empty.obj") == null || handler.getCurrentProgress() != null); i++)
			Thread.sleep(50);
		assertEquals("Failed to convert OBJ file: empty.obj", handler.getErrors().get("empty.obj").describe());
		assertNull(handler.getPrint("empty.printr"));

		// a GLB cut short after its first chunk length, and a .gltf whose buffer file is missing
		Files.write(inputDir().resolve("short.glb"), ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(0x46546C67).putInt(2).putInt(16).putInt(8).array());
		write(inputDir(), "model.gltf");
		// The same JSON, but pointing at a buffer file that is never written.
		Files.writeString(inputDir().resolve("nobin.gltf"), Files.readString(inputDir().resolve("model.gltf")).replace("model.bin", "nobin.bin"));
		handler.convertFiles(List.of("short.glb", "nobin.gltf"));
		// Waits on the later of the two queued files; by then the short.glb error is expected to
		// be recorded as well.
		for (int i = 0; i < 100 && (handler.getErrors().get("nobin.gltf") == null || handler.getCurrentProgress() != null); i++)
			Thread.sleep(50);
		assertEquals("Failed to convert GLB file: short.glb", handler.getErrors().get("short.glb").describe());
		assertNull(handler.getPrint("short.printr"));
		// The detail message names the missing buffer file.
		assertTrue(handler.getErrors().get("nobin.gltf").detail().contains("nobin.bin"));
		assertFalse(Files.exists(PathResolver.printrFile("nobin.gltf")));
	}

	/** Colours given as plain RGB triples convert as points and as triangles, by the converter and its twin. */
	@Test
	void rgbColorsConvert() throws Exception {
		inputDir();
		MeshData mesh = new MeshData();
		ModelData model = new ModelData();
		for (float[] p : QUAD) {
			mesh.positions.add(p);
			// Three-component colours, unlike the four-component ones readObj builds, exercise the
			// RGB-only path.
			mesh.colors.add(new float[]{1, 0, 0});
			model.positions.add(p);
			model.colors.add(new float[]{1, 0, 0});
		}
		// Two triangles over the quad; uv and normal indices are -1, meaning none.
		for (int i : new int[]{0, 1, 2, 0, 2, 3}) {
			mesh.vertexIndices.add(i);
			mesh.uvIndices.add(-1);
			mesh.normalIndices.add(-1);
			model.vertexIndices.add(i);
			model.uvIndices.add(-1);
			model.normalIndices.add(-1);
		}
		// The lambdas implement only the abstract convert, so the convertPoints, convertTriangles
		// and convertFaces calls below reach the interfaces' default methods.
		FileConverter converter = (in, out, progress) -> {};
		ModelConverter twin = (in, out, progress) -> {};
		converter.convertPoints("rgbpoints.printr", mesh, false, false, new ConvertSettings());
		converter.convertTriangles("rgbfaces.printr", mesh, new HashMap<>(), false, false, new ConvertSettings());
		twin.convertPoints("rgbpoints2.printr", model, false, false, new ConversionMetadata());
		twin.convertFaces("rgbfaces2.printr", model, new HashMap<>(), false, false, new ConversionMetadata());
		for (String name : new String[]{"rgbpoints", "rgbfaces", "rgbpoints2", "rgbfaces2"})
			try (BoxReader reader = new BoxReader(PathResolver.printrFile(name + ".printr"), false)) {
				// Names containing "points" hold 4 point records; the others hold 2 triangles.
				assertEquals(name.contains("points") ? 4 : 2, reader.getTotalCount());
			}
	}

	/**
	 * A .printr with a converted section: after all raw points its converted points follow; cutting the converted
	 * section off works on a reader opened for raw points; a header with an unknown scan type is not a scan file.
	 */
	@Test
	void rawThenConvertedAndTruncated() throws Exception {
		Path input = inputDir();
		write(input, "cloudpts.pts");
		SupportedFileType.PTS.getReader().convert(input.resolve("cloudpts.pts").toFile(), "section.printr", p -> {});
		Path printr = PathResolver.printrFile("section.printr");
		SampleGrid grid = new SampleGrid();
		// One sample at (1,2,3), red, with its normal pointing straight up.
		grid.addSample(1, 2, 3, new float[]{255, 0, 0}, new float[]{0, 1, 0});
		// Appends a converted section at scale 10, with the default shading, to the existing raw
		// .printr.
		PrintrFiles.write(printr, grid, 10, PrintSettings.forPlaceAir(false).getShading());

		try (BoxReader reader = new BoxReader(printr, false); ConvertedSectionReader twin = new ConvertedSectionReader(printr, false)) {
			// The raw records must be drained first, because the converted point follows them in
			// the file.
			while (reader.hasMorePoints())
				reader.readNextRawPoint();
			while (twin.hasNextRawPoint())
				twin.readNextRawPoint();
			// The sample's z of 3 comes back from both readers.
			assertEquals(3, reader.readNextConvertedPoint().z);
			assertEquals(3, twin.readNextConvertedPoint().z);
		}
		// A copy lets each reader truncate its own file.
		Path copy = printr.resolveSibling("section2.printr");
		Files.copy(printr, copy);
		try (BoxReader reader = new BoxReader(printr, false, true); ConvertedSectionReader twin = new ConvertedSectionReader(copy, false, true)) {
			reader.truncateConvertedSection();
			twin.truncateToRaw();
		}
		try (BoxReader reader = new BoxReader(printr, true); BoxReader twin = new BoxReader(copy, true)) {
			assertFalse(reader.hasConvertedSection());
			// Truncation keeps the raw header count of 4.
			assertEquals(4, reader.getScanFileInfo().pointCount);
			assertFalse(twin.hasConvertedSection());
		}

		byte[] bytes = Files.readAllBytes(printr);
		// ISO-8859-1 maps each byte to exactly one char, so indexOf gives a byte offset into
		// bytes.
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		int at = text.indexOf("POINTS");
		// Turns the first "POINTS" into "XOINTS", a scan type neither reader knows.
		bytes[at] = 'X';
		Files.write(copy, bytes);
		assertFalse(BoxReader.isValidScanFile(copy));
		assertFalse(ConvertedSectionReader.isValid(copy));
	}

	/** A file that is not a scan leaves no file open once it is found invalid. */
	@Test
	void invalidFileIsClosed() throws Exception {
		// Plain text that neither reader accepts.
		Path notScan = Files.writeString(inputDir().resolve("notes.txt"), "not a scan");
		long open = openFiles();
		// Runs 40 validity checks; leaking one descriptor per check would add 40, well past the 20
		// allowed.
		for (int i = 0; i < 20; i++) {
			assertFalse(BoxReader.isValidScanFile(notScan));
			assertFalse(ConvertedSectionReader.isValid(notScan));
		}
		assertTrue(openFiles() < open + 20);
	}

	static long openFiles() throws Exception {
		// Linux only: this lists the process's open descriptors. The listing stream opens one
		// itself, which is counted the same way on every call.
		try (var fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.count();
		}
	}

	static Path inputDir() throws Exception {
		// Starts the game only on its first use; later calls just return.
		Console.run();
		return Files.createDirectories(PathResolver.getInputDir());
	}

	/**
	 * Rounds each value and joins them with spaces, so 2f, 4f, 3f gives "2 4 3".
	 */
	static String fmt(float... v) {
		StringBuilder sb = new StringBuilder();
		for (float f : v)
			sb.append(sb.length() == 0 ? "" : " ").append(Math.round(f));
		return sb.toString();
	}

	/** Writes the sample file of that name (and the files it refers to) into the folder. */
	static void write(Path dir, String name) throws Exception {
		// Text samples are built in s and written at the end; binary samples write their own bytes
		// and return early.
		StringBuilder s = new StringBuilder();
		switch (name) {
			case "cloud.las", "scan.laz" -> {
				// laszip4j cannot compress (its encoders are empty), so the .laz is LASzip-framed with compressor NONE
				boolean laz = name.endsWith("z");
				// The .laz gets 100 extra bytes between the 227-byte header and the point records.
				int vlr = laz ? 100 : 0;
				// The buffer holds the header, the optional extra block and four 26-byte point
				// records. Each record has 12 bytes of x y z, 8 more bytes, then three 2-byte
				// colours.
				ByteBuffer b = ByteBuffer.allocate(227 + vlr + 4 * 26).order(ByteOrder.LITTLE_ENDIAN);
				b.put("LASF".getBytes()).position(24);
				b.put((byte) 1).put((byte) 2).position(94);
				b.putShort((short) 227).putInt(227 + vlr).putInt(laz ? 1 : 0).put((byte) (laz ? 0x82 : 2)).putShort((short) 26).putInt(4).putInt(4).position(131);
				// A scale of 0.01 per axis, followed by zero offsets.
				b.putDouble(0.01).putDouble(0.01).putDouble(0.01).putDouble(0).putDouble(0).putDouble(0);
				b.putDouble(2).putDouble(0).putDouble(3).putDouble(0).putDouble(4).putDouble(0);
				if (laz) {
					b.putShort((short) 0).put("laszip encoded".getBytes()).position(245).putShort((short) 22204).putShort((short) 46).position(281);
					b.putInt(0).putShort((short) 0x202).putShort((short) 0).putInt(0).putInt(50000).putLong(-1).putLong(-1).putShort((short) 2);
					b.putShort((short) 6).putShort((short) 20).putShort((short) 2).putShort((short) 8).putShort((short) 6).putShort((short) 2);
				}
				for (float[] p : QUAD) {
					// Coordinates are stored as integers in hundredths: corner (2,3,4) becomes
					// 200,300,400 and reads back as 2,3,4 through the 0.01 scale.
					b.putInt((int) (p[0] * 100)).putInt((int) (p[1] * 100)).putInt((int) (p[2] * 100));
					// Red is 0xFFFF in the 16-bit red field, which the CSV expects as 65535.
					b.putShort((short) 0).put((byte) 9).put(new byte[5]).putShort((short) 0xFFFF).putShort((short) 0).putShort((short) 0);
				}
				Files.write(dir.resolve(name), b.array());
				return;
			}
			case "ascii.ply", "asciifaces.ply", "deepascii.ply" -> {
				// deepascii.ply has 16 bit colours
				boolean faces = name.startsWith("asciif"), deep = name.startsWith("deep");
				// deepascii stores 65535 red yet its row expects 255 0 0.
				String c = deep ? "ushort" : "uchar";
				s.append("ply\nformat ascii 1.0\nelement vertex 4\nproperty float x\nproperty float y\nproperty float z\n")
						.append("property " + c + " red\nproperty " + c + " green\nproperty " + c + " blue\n")
						.append(faces ? "element face 1\nproperty list uchar int vertex_indices\n" : "").append("end_header\n");
				for (float[] p : QUAD)
					s.append(p[0]).append(' ').append(p[1]).append(' ').append(p[2]).append(deep ? " 65535 0 0\n" : " 255 0 0\n");
				// One four-corner face, which becomes two triangles.
				s.append(faces ? "4 0 1 2 3\n" : "");
			}
			case "little.ply", "big.ply" -> {
				boolean faces = name.startsWith("little");
				String head = "ply\nformat binary_" + (faces ? "little" : "big") + "_endian 1.0\nelement vertex 4\n"
						+ "property float x\nproperty float y\nproperty float z\nproperty uchar red\nproperty uchar green\nproperty uchar blue\n"
						+ (faces ? "element face 1\nproperty list uchar int vertex_indices\n" : "") + "end_header\n";
				// Sized for the header, four 15-byte vertices and one 17-byte face; copyOf at the
				// position drops the unused bytes of the point-only sample.
				ByteBuffer b = ByteBuffer.allocate(head.length() + 4 * 15 + 17).order(faces ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
				b.put(head.getBytes(StandardCharsets.US_ASCII));
				for (float[] p : QUAD)
					b.putFloat(p[0]).putFloat(p[1]).putFloat(p[2]).put((byte) 255).put((byte) 0).put((byte) 0);
				if (faces)
					b.put((byte) 4).putInt(0).putInt(1).putInt(2).putInt(3);
				Files.write(dir.resolve(name), java.util.Arrays.copyOf(b.array(), b.position()));
				return;
			}
			case "facecolor.ply", "deep.ply" -> {
				// faces with a flag before their index list and a (blue) colour after it; points with 16 bit colours
				boolean faces = name.startsWith("face");
				String head = "ply\nformat binary_little_endian 1.0\nelement vertex 4\nproperty float x\nproperty float y\nproperty float z\n"
						+ (faces ? "property uchar red\nproperty uchar green\nproperty uchar blue\nelement face 2\nproperty uchar flags\n"
						+ "property list uchar int vertex_indices\nproperty uchar red\nproperty uchar green\nproperty uchar blue\n"
						: "property ushort red\nproperty ushort green\nproperty ushort blue\n") + "end_header\n";
				// Sized for the larger of the two layouts: 18 bytes per vertex and two 17-byte
				// faces.
				ByteBuffer b = ByteBuffer.allocate(head.length() + 4 * 18 + 2 * 17).order(ByteOrder.LITTLE_ENDIAN);
				b.put(head.getBytes(StandardCharsets.US_ASCII));
				for (float[] p : QUAD) {
					b.putFloat(p[0]).putFloat(p[1]).putFloat(p[2]);
					if (faces) b.put((byte) 255).put((byte) 0).put((byte) 0);
					else b.putShort((short) 0xFFFF).putShort((short) 0).putShort((short) 0);
				}
				// Each face is flag 1, then three corners 0, f+1, f+2, then blue, giving faces
				// (0,1,2) and (0,2,3).
				for (int f = 0; faces && f < 2; f++)
					b.put((byte) 1).put((byte) 3).putInt(0).putInt(f + 1).putInt(f + 2).put((byte) 0).put((byte) 0).put((byte) 255);
				Files.write(dir.resolve(name), java.util.Arrays.copyOf(b.array(), b.position()));
				return;
			}
			case "cloudpts.pts", "cloudxyz.xyz" -> {
				// A PTS file starts with a count line and carries an extra column per point; an
				// XYZ file has neither.
				s.append(name.endsWith("pts") ? "4\n" : "");
				for (float[] p : QUAD)
					s.append(p[0]).append(' ').append(p[1]).append(' ').append(p[2]).append(name.endsWith("pts") ? " 10" : "").append(" 255 0 0\n");
			}
			case "colors.glb", "textured.glb", "model.gltf" -> {
				boolean textured = !name.startsWith("colors");
				byte[] png = png();
				// The binary buffer holds 48 bytes of positions, 12 bytes of 16-bit indices and 64
				// bytes of per-vertex attributes at stride 16, then the PNG and up to 4 bytes of
				// padding.
				ByteBuffer bin = ByteBuffer.allocate(48 + 12 + 64 + png.length + 4).order(ByteOrder.LITTLE_ENDIAN);
				for (float[] p : QUAD)
					bin.putFloat(p[0]).putFloat(p[1]).putFloat(p[2]);
				for (int i : new int[]{0, 1, 2, 0, 2, 3})
					bin.putShort((short) i);
				// Textured samples give UVs (0,0), (1,0), (1,1), (0,1) padded to 16 bytes; the
				// others give RGBA red.
				for (int i = 0; i < 4; i++)
					if (textured) bin.putFloat(i % 3 == 0 ? 0 : 1).putFloat(i < 2 ? 0 : 1).putFloat(0).putFloat(0);
					else bin.putFloat(1).putFloat(0).putFloat(0).putFloat(1);
				// Pads the end to a multiple of 4: a 70-byte PNG ends at 124+70+2 = 196.
				bin.put(png).position(124 + png.length + (4 - png.length % 4) % 4);
				boolean gltf = name.endsWith("gltf");
				// A .gltf points its buffer and image at external files, while a .glb keeps both
				// inside its binary chunk.
				String json = "{\"asset\":{\"version\":\"2.0\"},\"buffers\":[{\"byteLength\":" + bin.position() + (gltf ? ",\"uri\":\"model.bin\"" : "") + "}],"
						+ "\"bufferViews\":[{\"buffer\":0,\"byteLength\":48},{\"buffer\":0,\"byteOffset\":48,\"byteLength\":12},"
						+ "{\"buffer\":0,\"byteOffset\":60,\"byteLength\":64,\"byteStride\":16},{\"buffer\":0,\"byteOffset\":124,\"byteLength\":" + png.length + "}],"
						+ "\"accessors\":[{\"bufferView\":0,\"componentType\":5126,\"count\":4,\"type\":\"VEC3\"},"
						+ "{\"bufferView\":1,\"componentType\":5123,\"count\":6,\"type\":\"SCALAR\"},"
						+ "{\"bufferView\":2,\"componentType\":5126,\"count\":4,\"type\":\"" + (textured ? "VEC2" : "VEC4") + "\"}" + "],"
						+ "\"meshes\":[{\"primitives\":[{\"attributes\":{\"POSITION\":0,\"" + (textured ? "TEXCOORD_0" : "COLOR_0") + "\":2},\"indices\":1"
						+ (textured ? ",\"material\":0}]}],\"materials\":[{\"pbrMetallicRoughness\":{\"baseColorTexture\":{\"index\":0}}}],"
						+ "\"textures\":[{\"source\":0}],\"images\":[{" + (gltf ? "\"uri\":\"tex.png\"" : "\"bufferView\":3,\"mimeType\":\"image/png\"") + "}]}" : "}]}]}");
				if (gltf) {
					Files.write(dir.resolve("model.bin"), java.util.Arrays.copyOf(bin.array(), bin.position()));
					Files.write(dir.resolve("tex.png"), png);
					Files.writeString(dir.resolve(name), json);
					return;
				}
				// GLB chunks are 4-byte aligned, so the JSON is padded with spaces.
				while (json.length() % 4 != 0)
					json += " ";
				// The extra 28 bytes are the 12-byte file header plus two 8-byte chunk headers.
				ByteBuffer glb = ByteBuffer.allocate(28 + json.length() + bin.position()).order(ByteOrder.LITTLE_ENDIAN);
				glb.putInt(0x46546C67).putInt(2).putInt(glb.capacity()).putInt(json.length()).putInt(0x4E4F534A).put(json.getBytes(StandardCharsets.US_ASCII));
				glb.putInt(bin.position()).putInt(0x004E4942).put(bin.array(), 0, bin.position());
				Files.write(dir.resolve(name), glb.array());
				return;
			}
			case "colorsobj.obj", "texturedobj.obj" -> {
				String base = name.replace(".obj", "");
				// Kd 1 0 0 gives red, and only the textured library adds map_Kd, though tex.png is
				// written for both samples.
				Files.writeString(dir.resolve(base + ".mtl"), "newmtl paint\nKd 1 0 0\n" + (base.startsWith("textured") ? "map_Kd tex.png\n" : ""));
				Files.write(dir.resolve("tex.png"), png());
				s.append("mtllib ").append(base).append(".mtl\n");
				for (float[] p : QUAD)
					s.append("v ").append(p[0]).append(' ').append(p[1]).append(' ').append(p[2]).append('\n');
				// One quad face with UVs under the material "paint".
				s.append("vt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nusemtl paint\nf 1/1 2/2 3/3 4/4\n");
			}
			case "faces.dxf", "points.dxf" -> {
				s.append("0\nSECTION\n2\nENTITIES\n");
				if (name.startsWith("faces")) {
					// A 3DFACE entity with colour index 1; group codes 10+i, 20+i and 30+i carry
					// the x, y and z of corner i.
					s.append("0\n3DFACE\n62\n1\n");
					for (int i = 0; i < 4; i++)
						s.append(10 + i).append('\n').append(QUAD[i][0]).append('\n').append(20 + i).append('\n').append(QUAD[i][1]).append('\n').append(30 + i).append('\n').append(QUAD[i][2]).append('\n');
				} else {
					// One POINT entity per corner, each with a true-colour value the test expects
					// to read back as red.
					for (float[] p : QUAD)
						s.append("0\nPOINT\n420\n16711680\n10\n").append(p[0]).append("\n20\n").append(p[1]).append("\n30\n").append(p[2]).append('\n');
				}
				s.append("0\nENDSEC\n0\nEOF\n");
			}
			default -> throw new IllegalArgumentException(name);
		}
		Files.writeString(dir.resolve(name), s.toString());
	}

	/** A 2x2 PNG in the texture colour. */
	static byte[] png() throws Exception {
		BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		// All four pixels share one colour, so any sampled UV gives 0 128 255.
		for (int i = 0; i < 4; i++)
			image.setRGB(i % 2, i / 2, TEX);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}

/*
 * Renders the map in 3D with OpenGL ES 2.0 through a scene-graph root. onSurfaceCreated builds the
 * root with a ground disc, a skybox and a text label, then asks the GIS object manager to load
 * objects around a fixed center. The manager reports back through onNewAreaObjects and
 * onNewLineObjects, which add area and street meshes placed relative to that center. setShader and
 * setCamera must be called before the surface exists, because onSurfaceCreated uses the shader and
 * the surface and frame callbacks use the camera.
 */
package com.ixvatro.common.map3d;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.ixvatro.common.opengl.opengl20.Circle;
import com.ixvatro.common.opengl.opengl20.Grid;
import com.ixvatro.common.opengl.opengl20.Group;
import com.ixvatro.common.opengl.opengl20.Mesh;
import com.ixvatro.common.opengl.opengl20.PolygonBorderMesh;
import com.ixvatro.common.opengl.opengl20.PolygonMesh;
import com.ixvatro.common.opengl.opengl20.RouteMesh;
import com.ixvatro.common.opengl.opengl20.Shader;
import com.ixvatro.common.opengl.opengl20.Skybox;
import com.ixvatro.common.opengl.opengl20.camera.Camera;
import com.ixvatro.common.opengl.opengl20.font.Mdv3DFont;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISHelper;
import com.ixvatro.efa.gis.GISObjectManager;
import com.ixvatro.efa.gis.Street;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapRendererGL20 implements GLSurfaceView.Renderer, GISObjectManager.GISObjectUpdateListener {

	/**
	 * Built at construction with the map name from the app configuration.
	 */
	private final GISObjectManager gisMGr = new GISObjectManager(
			AppConfig.getInstance().Map_Name);
	private Group root;
	private Camera camera;
	private Shader shader;
	private String fragmentShaderCode = null;
	/**
	 * Light direction passed to every draw of the scene graph.
	 */
	private final float[] lightVector = { 1.0f / 3.0f, 2.0f / 3.0f, 0.0f };
	/**
	 * Filled as identity in onSurfaceCreated and used as the parent transform when the root is
	 * drawn.
	 */
	float[] identityMatrix = new float[16];
	private String vertexShaderCode = null;

	private Mesh earth;
	private Mesh grid;
	/**
	 * Clip range of 1 to 2000, set in the constructor, so objects out to 2000 units, the size of
	 * the disc and skybox, stay visible.
	 */
	private final float viewDistanceNear;
	private final float viewDistanceFar;

	private Skybox sky;

	@Override
	public void onNewAreaObjects(ArrayList<Area> areas) {
		for (Area area : areas) {

			float height = GISHelper.getHeight(area);
			Route r = area.getRoute().copy();

			// winding and concavity are tested on the offset copy, then the offset is removed
			r.translate(-center.getCoordX() + 1000, -center.getCoordY() + 1000);

			boolean Winding = r.isClockwiseWinding();
			boolean concav = r.isConcavePolygon();
			// After removing the extra 1000 offset, the route is relative to the center, like the
			// streets.
			r.translate(-1000, -1000);

			float[] RGB = GISHelper.getRGB(area);
			PolygonMesh m2 = new PolygonMesh(r, Winding);
			m2.setColor(RGB);
			m2.setPositionY(height);
			root.addChild(m2);
			if (concav) {

				PolygonMesh mm = new PolygonMesh(r, !Winding);
				mm.setColor(RGB);
				mm.setPositionY(height);
				root.addChild(mm);
			}

			if (height > 0) {

				PolygonBorderMesh mb = new PolygonBorderMesh(r, height, (Winding));
				mb.setColor(RGB);

				root.addChild(mb);
				if (concav) {

					PolygonBorderMesh mmb = new PolygonBorderMesh(r, height, !(Winding));
					mmb.setColor(RGB);
					root.addChild(mmb);
				}

			}

		}

	}

	/**
	 * Set in onSurfaceCreated before loading starts; both callbacks subtract its coordinates so
	 * geometry sits near the origin.
	 */
	private Odv center;

	@Override
	public void onNewLineObjects(ArrayList<Street> streets) {
		for (Street street : streets) {
			Route r = street.getRoute().copy();
			// Moves the street into center-relative coordinates.
			r.translate(-center.getCoordX(), -center.getCoordY());
			RouteMesh m = new RouteMesh(r, GISHelper.getWidth(street));
			m.setColor(GISHelper.getRGB(street));
			// Lifted by a tenth of its width, so a street 5 wide sits 0.5 above the ground.
			m.setPositionY(GISHelper.getWidth(street) / 10.0f);
			m.setUseLight(false);
			root.addChild(m);
		}
	}

	public MapRendererGL20() {
		viewDistanceNear = 1.0f;
		viewDistanceFar = 2000.0f;
	}

	public Camera getCamera() {
		return camera;
	}

	public Shader getShader() {
		return shader;
	}

	@Override
	public void onDrawFrame(GL10 gl) {

		// Per frame: activate the shader, clear, advance the camera, then draw the whole tree.
		shader.use();
		shader.clearView();

		camera.tick();

		root.draw(identityMatrix, shader, camera, lightVector);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		// Uses the clip distances fixed in the constructor.
		camera.setPerspective(width, height, this.viewDistanceNear,
				this.viewDistanceFar);

		Shader.setViewPort(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		Matrix.setIdentityM(identityMatrix, 0);

		GISHelper.loadConfig();

		// Uses the sources stored by setShader, so setShader must have been called first.
		shader.init(vertexShaderCode, fragmentShaderCode);
		root = new Group();

		grid = new Grid(200, 200);
		grid.setColor(new float[] { 0.4f, 0.4f, 0.4f });
		grid.setPosition(0, 0, 0);
		grid.setScaleX(2000);
		grid.setScaleZ(2000);

		grid.setUseLight(false);
		// Ground disc of radius 2000, set 1 unit below the origin.
		earth = new Circle(2000, 20, 1.0f);
		earth.setColor(new float[] { 0.3f, 0.74f, .2f });
		earth.setUseLight(false);
		earth.setPosition(0, -1.0f, 0);
		root.addChild(earth);

		sky = new Skybox(2000, 2000, 2000);
		sky.setColor(new float[] { 0.0f, 0.75f, 1f });
		sky.setPosition(0, 0, 0);
		root.addChild(sky);

		Mdv3DFont test = new Mdv3DFont("AAA");
		test.setPosition(0, 10, 0);
		test.setScale(20, 20, 20);

		test.setColor(new float[] { 1.0f, 0.0f, 0.0f });
		root.addChild(test);

		// The renderer is passed as listener, so loaded objects arrive through its two callbacks
		// and are added to the root.
		center = new Odv();
		center.setCoords(4471098, 827000);
		gisMGr.loadGISObjects(center, 500, 500, 8, this);
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	/**
	 * Stores the shader and both sources until onSurfaceCreated compiles them.
	 */
	public void setShader(Shader shader, String vertexShaderCode,
			String fragmentShaderCode) {
		this.shader = shader;
		this.vertexShaderCode = vertexShaderCode;
		this.fragmentShaderCode = fragmentShaderCode;
	}
}

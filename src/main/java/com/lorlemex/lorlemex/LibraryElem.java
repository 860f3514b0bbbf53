package com.lorlemex.lorlemex;

/**
 * A named folder: a gallery album or the folder where received media is stored.
 */
public class LibraryElem {

	private final String nombre;
	private final String ruta;

	public LibraryElem(String nombre, String ruta) {
		this.nombre = nombre;
		this.ruta = ruta;
	}

	public String nombre() {
		return nombre;
	}

	public String ruta() {
		return ruta;
	}
}

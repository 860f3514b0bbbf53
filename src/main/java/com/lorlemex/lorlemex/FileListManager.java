/*
 * Holds an ordered list of FileDetails entries and offers positional access, per-entry selection
 * flags, lookup by file name and in-place sorting. Sorting reorders the list with one of four
 * comparators. Each comparator puts directories ahead of files when ascending and behind them when
 * descending, then compares by its own key. Selection lives in each entry's isSelected field, so
 * the selection methods return the same objects the list holds.
 */
package com.lorlemex.lorlemex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListManager
{
	private List<FileDetails> lista=new ArrayList<FileDetails>();
	
	/**
	 * A position at or past the end gives null instead of an exception. A negative position still
	 * throws from ArrayList.get.
	 */
	public FileDetails get(int pos)
	{
		if (pos>=lista.size()) return null;
		else return lista.get(pos);
	}

	public void add(FileDetails node)
	{
		lista.add(node);
	}
	
	public int size()
	{
		return lista.size();
	}
	
	/**
	 * Builds a new list of the selected entries in list order. It gives the same result as
	 * getSelected.
	 */
	public List<FileDetails> checkSelected()
	{
		List<FileDetails> listasel=new ArrayList<FileDetails>();
		
		for (FileDetails fel : lista)
		{
			if (fel.isSelected) listasel.add(fel);
		}
		
		return listasel;
	}
	
	/**
	 * Marks every non-directory entry. Directories keep whatever flag they already had.
	 */
	public void selectAll()
	{
		for (FileDetails fel : lista)
		{
			if (fel.isDirectory) continue;
			fel.isSelected=true;
		}
	}
	
	public List<FileDetails> getSelected()
	{
		List<FileDetails> listasel=new ArrayList<FileDetails>();
		
		for (FileDetails fel : lista)
		{
			if (fel.isSelected) 
			{
				listasel.add(fel);
			}
		}
		
		return listasel;
	}

	/**
	 * Unlike selectAll, this also clears the flag on directories.
	 */
	public void clearSelected()
	{
		for (FileDetails fel : lista)
		{
			fel.isSelected=false;
		}
	}	
	
	/**
	 * Returns the first entry whose name matches exactly, including letter case, or null when none
	 * does.
	 */
	public FileDetails existe(String fileName)
	{
		for (FileDetails fel : lista)
		{
			if (fel.fileName.equals(fileName))
			{
				return fel;
			}
		}
		return null;
	}
	
	
	/**
	 * tipo 0 sorts by name, 1 by size, 2 by date and 3 by the extension key. Any other value
	 * leaves the order unchanged. Collections.sort is stable, so entries that compare equal keep
	 * their relative order.
	 */
	public void ordena(int tipo, boolean ascendente)
	{
		switch (tipo)
		{
		case 0:
			CompareName miname = new CompareName();
			miname.asc=ascendente;
			Collections.sort(lista, miname);
			break;
		case 1:
			CompareTam miTam = new CompareTam();
			miTam.asc=ascendente;
			Collections.sort(lista, miTam);
			break;
		case 2:
			CompareFecha miFecha = new CompareFecha();
			miFecha.asc=ascendente;
			Collections.sort(lista, miFecha);
			break;
		case 3:
			CompareTipo miTipo = new CompareTipo();
			miTipo.asc=ascendente;
			Collections.sort(lista, miTipo);
			break;
		default:
			break;
		}
	}
	
	public class CompareTipo implements Comparator<FileDetails> 
	{
		public boolean asc=false;
		
		public int compare(FileDetails ob1, FileDetails ob2) 
		{
			// With asc, a directory against a file compares as -1, so folders come first.
			// Descending flips this, so folders end up last. Two directories, or two files, fall
			// through to the extension comparison.
			if (ob1.isDirectory && !ob2.isDirectory) 
			{
				if (asc) return -1;
				else return 1;
			} else if (ob2.isDirectory && !ob1.isDirectory) 
			{
				if (asc) return 1;
				else return -1;
			}
			
			// Both keys are upper-cased first, so letter case does not affect the order.
			if (asc) return ob1.getExtension().toUpperCase().compareTo(ob2.getExtension().toUpperCase());
				else 
					return ob2.getExtension().toUpperCase().compareTo(ob1.getExtension().toUpperCase());
		}
	}
	
	public class CompareFecha implements Comparator<FileDetails> 
	{
		public boolean asc=false;
		
		public int compare(FileDetails ob1, FileDetails ob2) 
		{
			if (ob1.isDirectory && !ob2.isDirectory) 
			{
				if (asc) return -1;
				else return 1;
			} else if (ob2.isDirectory && !ob1.isDirectory) 
			{
				if (asc) return 1;
				else return -1;
			}
			
			// With asc, the older date sorts first. Equal dates return 0.
			if (ob1.date.before(ob2.date))
			{
				if (asc) return -1;
				else return 1;
			} else if (ob2.date.before(ob1.date))
			{
				if (asc) return 1;
				else return -1;
			}

			return 0;
		}
	}

	
	public class CompareTam implements Comparator<FileDetails> 
	{
		public boolean asc=false;
		
		public int compare(FileDetails ob1, FileDetails ob2) 
		{
			if (ob1.isDirectory && !ob2.isDirectory) 
			{
				if (asc) return -1;
				else return 1;
			} else if (ob2.isDirectory && !ob1.isDirectory) 
			{
				if (asc) return 1;
				else return -1;
			}
			
			// Example, ascending: sizes 10 and 20 give -1, so the size-10 entry comes first.
			// Descending swaps the arguments, which reverses the order.
			if (asc)
				return Long.compare(ob1.size, ob2.size);
			else 
				return Long.compare(ob2.size, ob1.size);
		}
	}
	
	public class CompareName implements Comparator<FileDetails> 
	{
		public boolean asc=false;
		
		public int compare(FileDetails ob1, FileDetails ob2) 
		{
			if (ob1.isDirectory && !ob2.isDirectory) 
			{
				if (asc) return -1;
				else return 1;
			} else if (ob2.isDirectory && !ob1.isDirectory) 
			{
				if (asc) return 1;
				else return -1;
			}
			
			// Names are compared upper-cased, so "abc" sorts before "ABD" whatever their case.
			if (asc) return ob1.fileName.toUpperCase().compareTo(ob2.fileName.toUpperCase());
			else 
				return ob2.fileName.toUpperCase().compareTo(ob1.fileName.toUpperCase());
		}
	}
	
}

package com.zaldaria.confluence.builder.themeadmin;

import com.thoughtworks.xstream.alias.ClassMapper;
import com.thoughtworks.xstream.converters.ErrorWriter;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.Iterator;

/**
 * Writes objects as XStream's reflection converter does. Reading, it passes over the elements that
 * match no field of the object's class, so XML written by an older or newer version of a class
 * still reads: the fields it names are filled, the rest keep their defaults.
 */
public class BestGuessReflectionConverter extends ReflectionConverter {

	private final ClassMapper classMapper;

	public BestGuessReflectionConverter(ClassMapper classMapper, ReflectionProvider reflectionProvider) {
		super(classMapper, reflectionProvider);
		this.classMapper = classMapper;
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String className = reader.getAttribute("class");
		Class type = className != null ? classMapper.lookupType(classMapper.mapNameFromXML(className)) : context.getRequiredType();
		return super.unmarshal(new KnownFieldsReader(reader, type), context);
	}

	/**
	 * True when the class or one of its superclasses declares the field.
	 */
	private static boolean hasField(Class type, String name) {
		for (; type != null; type = type.getSuperclass()) {
			try {
				type.getDeclaredField(name);
				return true;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return false;
	}

	/**
	 * Shows the reflection converter only the child elements that name a field of the type; the
	 * others are stepped over.
	 */
	private class KnownFieldsReader implements HierarchicalStreamReader {
		private final HierarchicalStreamReader reader;
		private final Class type;
		private int depth;
		private boolean down;

		KnownFieldsReader(HierarchicalStreamReader reader, Class type) {
			this.reader = reader;
			this.type = type;
		}

		public boolean hasMoreChildren() {
			if (depth > 0 || down)
				return depth > 0 ? reader.hasMoreChildren() : true;
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				if (hasField(type, classMapper.mapNameFromXML(reader.getNodeName()))) {
					down = true;
					return true;
				}
				reader.moveUp();
			}
			return false;
		}

		public void moveDown() {
			if (depth == 0 && !down)
				hasMoreChildren();
			if (depth > 0 || !down)
				reader.moveDown();
			down = false;
			depth++;
		}

		public void moveUp() {
			depth--;
			reader.moveUp();
		}

		public String getNodeName() {
			return reader.getNodeName();
		}

		public String getValue() {
			return reader.getValue();
		}

		public String getAttribute(String name) {
			return reader.getAttribute(name);
		}

		public String getAttribute(int index) {
			return reader.getAttribute(index);
		}

		public int getAttributeCount() {
			return reader.getAttributeCount();
		}

		public String getAttributeName(int index) {
			return reader.getAttributeName(index);
		}

		public Iterator getAttributeNames() {
			return reader.getAttributeNames();
		}

		public void appendErrors(ErrorWriter errorWriter) {
			reader.appendErrors(errorWriter);
		}

		public void close() {
			reader.close();
		}

		public HierarchicalStreamReader underlyingReader() {
			return reader.underlyingReader();
		}

		public Object peekUnderlyingNode() {
			return reader.peekUnderlyingNode();
		}
	}
}

/*
 * Keeps a shared registry from MIME type strings to document type classes and builds a delegate
 * for a type on request.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;

import java.util.ArrayList;

public class DocumentTypeManager 
{
	protected Dictionary internalTypes;

	public Object init()
	{
		setInternalTypes(new Dictionary());
		return this;
	}
	
	
	private void setInternalTypes(Dictionary types)
	{
		internalTypes = types;
	}

	
	private Dictionary internalTypes()
	{
		return internalTypes;
	}
	
	
	/**
	 * Created and initialized on the first call; later calls return the same instance.
	 */
	public static DocumentTypeManager sharedManager()
	{
		if (StaticSharedManager == null)
			StaticSharedManager = (DocumentTypeManager)new DocumentTypeManager().init();

		return StaticSharedManager;
	}
	

	private static DocumentTypeManager StaticSharedManager;

	
	/**
	 * The first class registered for a type wins; a duplicate returns false and leaves the entry
	 * unchanged.
	 */
	@SuppressWarnings("unchecked")
    public boolean registerClass(Class cls, String type)
	{
		Object registered = internalTypes.objectForKey(type);

		if (registered != null)
			return false;
		
		internalTypes.setObject(cls, type);

		return true;
	}
	
	
	/**
	 * Builds the delegate from the registered class through Helper.constructClass; an unregistered
	 * type gives null.
	 */
	public DocumentTypeDelegate delegateForType(String type)
	{
		Class cls = (Class)internalTypes.objectForKey(type);
		if (cls == null)
			return null;

		return (DocumentTypeDelegate)Helper.constructClass(cls);
	}
	

	@SuppressWarnings("unchecked")
    public ArrayList registeredTypes()
	{
		return internalTypes.allKeys();
	}
	
}

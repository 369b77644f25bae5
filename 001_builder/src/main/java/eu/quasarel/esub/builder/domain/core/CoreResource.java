/*
 * JAX-RS root at path "core" that hands requests to injected sub-resources: "legal" goes to legal
 * entities, "component" to components and "product" to products. As a singleton it returns the
 * same injected instances on every request.
 */
package eu.quasarel.esub.builder.domain.core;

import eu.quasarel.esub.builder.domain.core.component.ComponentResource;
import eu.quasarel.esub.builder.domain.core.legal.LegalEntityResource;
import eu.quasarel.esub.builder.domain.core.product.ProductResource;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Path;

@Path("core")
@Singleton
public class CoreResource {
	
	@Inject 
	private LegalEntityResource legalEntityResource;
	
	@Inject  
	private ComponentResource componentResource;
	
	@Inject  
	private ProductResource productResource;
	
	/**
	 * With no HTTP method annotation this is a sub-resource locator; the returned object's own
	 * annotations match the rest of the path.
	 */
	@Path("legal")
	public Object getLegalEntityResource(){
		return legalEntityResource;
	}
	
	@Path("component")
	public Object getComponentResource(){
		return componentResource;
	}
	
	@Path("product")
	public Object getProductResource(){
		return productResource;
	}
}

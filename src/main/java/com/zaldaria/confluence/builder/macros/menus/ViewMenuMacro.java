/*
 * Renders the view-menu markup from the flattened layout's horizontal menu through the
 * sub-renderer, and renders nothing for anonymous users when hideanon is set.
 */
package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;

import java.util.Map;

public class ViewMenuMacro extends ViewEditMenuMacro
{

   public String execute(Map parameters, String body,
      RenderContext renderContext) throws MacroException
   {
      // Only a case-insensitive "true" turns hiding on; a missing hideanon parameter leaves the
      // menu visible to everyone.
      boolean hideAnon = "true".equalsIgnoreCase((String)parameters.get("hideanon"));
      if(hideAnon)
      {
         User user = AuthenticatedUserThreadLocal.getUser();
         if(user == null)
         {
            return "";
         }
      }
      Layout layout = LayoutManager.getLayoutManager().getFlattenedLayout(renderContext);
      if(layout != null)
      {
         String viewMenu = layout.getHmenu().getViewMenu();
         // A null or empty menu string yields an empty result without calling the sub-renderer.
         if(viewMenu != null && viewMenu.length() != 0)
         {
            return subRenderer.render(viewMenu, renderContext,
               RenderMode.suppress(258L));
         }
      }
      return "";
   }

}

// Stand-in for the Hytale server, not the real one: loads the plugin jars of a mods folder as the server
// does and lets a person act as players at a console. Each console line is a plain method, for tests too.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    private static final float DT = 0.05f;
    private static final float EYE_HEIGHT = 1.6f;
    private static final short SECTION_SLOTS = 3;
    private static final Pattern ID = Pattern.compile("#(\\w+)");

    private final Consumer<String> out;
    private final World world = new World();
    private final Store<EntityStore> store = this.world.getEntityStore();
    private final SpatialResource<Ref<EntityStore>, EntityStore> itemSpatialResource = new SpatialResource<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<ClassLoader> assetPacks = new ArrayList<>();
    private final Properties language = new Properties();
    private final List<EntityTickingSystem<EntityStore>> systems = new ArrayList<>();
    private final List<AbstractCommand> commands = new ArrayList<>();
    private final Map<Class<?>, List<Consumer<Object>>> listeners = new HashMap<>();
    private final Map<String, PlayerRef> players = new HashMap<>();
    private final Map<String, Set<String>> pageIds = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public UUID getUuid() {
            return null;
        }

        @Override
        public void sendMessage(Message message) {
            StandInServer.this.out.accept("-> console: " + StandInServer.this.text(message));
        }

        @Override
        public boolean hasPermissionGroup(String group) {
            return true;
        }
    };

    public StandInServer(Consumer<String> out) {
        this.out = out;
        this.store.putResource(EntityModule.get().getItemSpatialResourceType(), this.itemSpatialResource);
    }

    // java StandInServer [mods folder]: loads every plugin jar there, then runs console lines until `stop`.
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(System.out::println);
        Path mods = Path.of(args.length > 0 ? args[0] : "mods");
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(mods, "*.jar")) {
            for (Path jar : jars) {
                server.load(new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInServer.class.getClassLoader()), mods);
            }
        }
        if (server.plugins.isEmpty()) {
            server.out.accept("error: no plugin jar in " + mods.toAbsolutePath());
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        String line;
        while ((line = input.readLine()) != null && server.run(line)) {
            continue;
        }
        server.stop();
    }

    // Reads the plugin's manifest.json, constructs its Main with a data folder <mods>/<Group>_<Name>/ and runs its setup.
    public void load(ClassLoader loader, Path mods) throws ReflectiveOperationException, IOException {
        JsonObject manifest = JsonParser.parseString(read(loader, "manifest.json")).getAsJsonObject();
        String name = manifest.get("Name").getAsString();
        Path dataDirectory = mods.resolve(manifest.get("Group").getAsString() + "_" + name);
        if (manifest.has("IncludesAssetPack") && manifest.get("IncludesAssetPack").getAsBoolean()) {
            this.assetPacks.add(loader);
            String language = read(loader, "Server/Languages/en-US/server.lang");
            if (language != null) {
                this.language.load(new StringReader(language));
            }
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(manifest.get("Main").getAsString())
            .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(this, dataDirectory));
        plugin.setup();
        this.plugins.add(plugin);
        this.out.accept("loaded " + name + " " + manifest.get("Version").getAsString() + ", data folder " + dataDirectory);
    }

    public void registerSystem(EntityTickingSystem<EntityStore> system) {
        this.systems.add(system);
    }

    public void registerCommand(AbstractCommand command) {
        this.commands.add(command);
    }

    @SuppressWarnings("unchecked")
    public <E> void registerGlobal(Class<E> eventClass, Consumer<E> listener) {
        this.listeners.computeIfAbsent(eventClass, type -> new ArrayList<>()).add((Consumer<Object>) listener);
    }

    // One console line; false once it is `stop`.
    public boolean run(String line) {
        String trimmed = line.trim();
        String[] words = trimmed.split("\\s+");
        int colon = trimmed.indexOf(": /");
        try {
            if (trimmed.startsWith("/")) {
                this.command(this.console, trimmed);
            } else if (colon > 0) {
                this.command(this.player(trimmed.substring(0, colon)), trimmed.substring(colon + 2));
            } else {
                switch (words[0]) {
                    case "" -> { }
                    case "join" -> this.join(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                    case "leave" -> this.leave(words[1]);
                    case "crouch" -> this.crouch(words[1], "on".equals(words[2]));
                    case "op" -> this.player(words[1]).addPermissionGroup("OP");
                    case "drop" -> this.drop(words[1], Integer.parseInt(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
                    case "give" -> this.give(words[1], words[2], Integer.parseInt(words[3]));
                    case "tick" -> this.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                    case "ui" -> this.ui(words[1], words[2], words.length > 3 ? trimmed.split("\\s+", 4)[3] : null);
                    case "stop" -> {
                        return false;
                    }
                    default -> this.out.accept("error: unknown line: " + trimmed);
                }
            }
        } catch (RuntimeException e) {
            this.out.accept("error: " + e);
        }
        return true;
    }

    public void stop() {
        for (JavaPlugin plugin : this.plugins) {
            plugin.shutdown();
        }
        this.out.accept("stopped");
    }

    // A player entity with a UUID made from the name, then PlayerReadyEvent.
    public void join(String name, double x, double y, double z) {
        if (this.players.containsKey(name)) {
            throw new IllegalArgumentException(name + " is already here");
        }
        PlayerRef playerRef = new PlayerRef(UUID.nameUUIDFromBytes(name.getBytes(UTF_8)), this.world,
            message -> this.out.accept("-> " + name + ": " + this.text(message)));
        playerRef.setReference(this.store.addEntity(Map.of(
            Player.getComponentType(), new Player(new PageManager((commands, events) -> this.show(name, commands, events))),
            PlayerRef.getComponentType(), playerRef,
            TransformComponent.getComponentType(), new TransformComponent(new Vector3d(x, y, z)),
            ModelComponent.getComponentType(), new ModelComponent(new ModelComponent.Model(EYE_HEIGHT)),
            MovementStatesComponent.getComponentType(), new MovementStatesComponent(),
            InventoryComponent.Hotbar.getComponentType(), new InventoryComponent.Hotbar(new ItemContainer(SECTION_SLOTS)),
            InventoryComponent.Storage.getComponentType(), new InventoryComponent.Storage(new ItemContainer(SECTION_SLOTS)))));
        this.players.put(name, playerRef);
        this.out.accept(name + " joined, uuid " + playerRef.getUuid());
        this.fire(new PlayerReadyEvent(playerRef.getReference()));
    }

    public void leave(String name) {
        PlayerRef playerRef = this.player(name);
        this.players.remove(name);
        this.fire(new PlayerDisconnectEvent(playerRef));
        this.store.removeEntity(playerRef.getReference());
        this.out.accept(name + " left");
    }

    public void crouch(String name, boolean crouching) {
        this.component(name, MovementStatesComponent.getComponentType()).getMovementStates().crouching = crouching;
    }

    public void drop(String itemId, int quantity, double x, double y, double z) {
        this.store.addEntity(Map.of(
            ItemComponent.getComponentType(), new ItemComponent(this.stack(itemId, quantity)),
            TransformComponent.getComponentType(), new TransformComponent(new Vector3d(x, y, z))));
    }

    // Into the player's hotbar, then storage.
    public void give(String name, String itemId, int quantity) {
        int left = this.component(name, InventoryComponent.Hotbar.getComponentType()).getInventory().addItemStack(this.stack(itemId, quantity));
        if (left > 0) {
            left = this.component(name, InventoryComponent.Storage.getComponentType()).getInventory().addItemStack(new ItemStack(itemId, left));
        }
        this.out.accept("gave " + name + " " + (quantity - left) + " " + itemId + (left > 0 ? ", " + left + " did not fit" : ""));
    }

    // Runs the ticking systems over the entities their query matches, then prints each item.
    public void tick(int count) {
        Query<EntityStore> items = Query.and(ItemComponent.getComponentType(), TransformComponent.getComponentType());
        for (int i = 0; i < count; i++) {
            Map<Ref<EntityStore>, Vector3d> positions = new LinkedHashMap<>();
            for (Ref<EntityStore> ref : this.store.getEntities(items)) {
                positions.put(ref, this.store.getComponent(ref, TransformComponent.getComponentType()).getPosition());
            }
            this.itemSpatialResource.getSpatialStructure().rebuild(positions);
            for (EntityTickingSystem<EntityStore> system : this.systems) {
                ArchetypeChunk<EntityStore> chunk = new ArchetypeChunk<>(this.store.getEntities(system.getQuery()));
                CommandBuffer<EntityStore> commandBuffer = new CommandBuffer<>(this.store);
                for (int index = 0; index < chunk.size(); index++) {
                    system.tick(DT, index, chunk, this.store, commandBuffer);
                }
            }
        }
        for (Ref<EntityStore> ref : this.store.getEntities(items)) {
            ItemStack stack = this.store.getComponent(ref, ItemComponent.getComponentType()).getItemStack();
            Vector3d position = this.store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
            this.out.accept(String.format(Locale.ROOT, "item %s x%d at %.2f %.2f %.2f",
                stack.getItemId(), stack.getQuantity(), position.x, position.y, position.z));
        }
    }

    // What the player's client does on the open page: the selector's binding, its `@` entries given the value.
    public void ui(String name, String selector, String value) {
        PageManager pageManager = this.component(name, Player.getComponentType()).getPageManager();
        InteractiveCustomUIPage<?> page = pageManager.getCustomPage();
        EventData binding = page == null ? null : page.getEventBindings().getBindings().get(selector);
        if (binding == null) {
            this.out.accept("error: no open page of " + name + " binds " + selector);
            return;
        }
        JsonObject data = new JsonObject();
        binding.getEntries().forEach((key, entry) -> {
            if (!key.startsWith("@")) {
                data.addProperty(key, entry);
            } else if (value != null) {
                data.addProperty(key, value);
            }
        });
        page.handleEvent(this.player(name).getReference(), this.store, data);
        if (pageManager.getCustomPage() == null) {
            this.out.accept(name + "'s page closed");
        }
    }

    private void command(CommandSender sender, String line) {
        List<String> words = List.of(line.substring(1).trim().split("\\s+"));
        for (AbstractCommand command : this.commands) {
            if (command.matches(words.get(0))) {
                command.dispatch(sender, words.subList(1, words.size()));
                return;
            }
        }
        sender.sendMessage(Message.raw("Unknown command: /" + words.get(0)));
    }

    // The player's client: prints each value set, and an error for what the page's document does not declare.
    private void show(String name, UICommandBuilder commands, UIEventBuilder events) {
        if (!commands.getDocuments().isEmpty()) {
            this.pageIds.put(name, new HashSet<>());
        }
        Set<String> ids = this.pageIds.get(name);
        for (String document : commands.getDocuments()) {
            String markup = null;
            for (ClassLoader assetPack : this.assetPacks) {
                markup = markup != null ? markup : read(assetPack, "Common/UI/Custom/" + document);
            }
            if (markup == null) {
                this.out.accept("error: no document " + document);
                continue;
            }
            this.out.accept(name + " opens " + document);
            Matcher matcher = ID.matcher(markup);
            while (matcher.find()) {
                ids.add(matcher.group(1));
            }
        }
        for (Map.Entry<String, Object> entry : commands.getValues()) {
            this.checkDeclared(ids, entry.getKey());
            Object value = entry.getValue();
            this.out.accept(name + " set " + entry.getKey() + " = " + (value instanceof Message message ? this.text(message) : value));
        }
        if (events != null) {
            events.getBindings().keySet().forEach(selector -> this.checkDeclared(ids, selector));
        }
    }

    private void checkDeclared(Set<String> ids, String selector) {
        Matcher matcher = ID.matcher(selector);
        if (matcher.find() && !ids.contains(matcher.group(1))) {
            this.out.accept("error: the page's document declares no " + matcher.group());
        }
    }

    // Message.translation("server.x.y") reads key x.y of server.lang.
    private String text(Message message) {
        String key = message.getTranslationKey();
        if (key == null) {
            return message.getRawText();
        }
        String text = this.language.getProperty(key.replaceFirst("^server\\.", ""));
        if (text == null) {
            this.out.accept("error: no translation for " + key);
            return key;
        }
        return text;
    }

    private void fire(Object event) {
        for (Consumer<Object> listener : this.listeners.getOrDefault(event.getClass(), List.of())) {
            listener.accept(event);
        }
    }

    private PlayerRef player(String name) {
        PlayerRef playerRef = this.players.get(name);
        if (playerRef == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return playerRef;
    }

    private <T> T component(String name, ComponentType<EntityStore, T> type) {
        return this.store.getComponent(this.player(name).getReference(), type);
    }

    private ItemStack stack(String itemId, int quantity) {
        if (Item.getAssetMap().getAsset(itemId) == null) {
            throw new IllegalArgumentException("unknown item " + itemId);
        }
        return new ItemStack(itemId, quantity);
    }

    private static String read(ClassLoader loader, String path) {
        try (InputStream in = loader.getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

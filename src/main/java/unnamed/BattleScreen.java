/*
 * Runs one turn-based battle: startBattle builds hero and enemy actors, draw is called once per
 * frame to advance animations, run updateState and the per-unit housekeeping and then paint, and
 * handleInput drives the menu states. Each round has two phases: in state 0 and its sub-states
 * every living hero gets a command stored in commands, targetIds and commandArgs, then
 * startExecutionPhase sets state 1 and actorIndex walks every unit slot in order. Damage and heals
 * are first stored as pending values in Stats and are applied only when the matching Popup
 * finishes. When outcome becomes nonzero, the result pages in state 8 award experience, drops and
 * gold, and endBattle copies hero stats back to SpriteDrawer.heroes and frees the loaded images.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps all battle state in public fields. Heroes fill units slots 0 to heroCount-1 and enemies
 * follow them. Each Actor's id is set to its starting slot, and draw hands the array to
 * sortByDepth, so the code finds units by id through getUnit rather than by array index.
 */
public final class BattleScreen
{
    /**
     * The five command buttons sit in a cross: entry 0 in the centre at (25,25), 1 to the left, 2
     * above, 3 below and 4 to the right. These match the neighbour moves in handleInput. menuIcons
     * picks the icon frame drawn on each entry.
     */
    public BattleScreen()
    {
        menuDx = new int[] {25, 0, 25, 25, 50};
        menuDy = new int[] {25, 25, 0, 50, 25};
        menuIcons = new int[] {4, 1, 0, 2, 3};
        popups = new Vector();
        popupsPending = false;
    }

    /**
     * heroes holds character indexes used with the three-entry per-character tables, enemies holds
     * one {id, level, sprite} row per enemy, and type is kept as battleType, where type 2 changes
     * what happens when the party is wiped.
     */
    public final void startBattle(SpriteDrawer drawer, int background, int heroes[], int enemies[][], int type)
    {
        game = drawer;
        backgroundId = background;
        battleType = type;
        // Subtraction binds tighter than the shift, so this is (38 - font height) / 2, which
        // centres the message vertically in the 38-pixel top bar. For example, a font height of 16
        // gives 11.
        textY = 38 - SpriteDrawer.menuFont.getHeight() >> 1;
        // Battle start clears the encounter counters so the next random encounter counts from
        // zero.
        SpriteDrawer.encounterSteps = 0;
        SpriteDrawer.encounterPending = false;
        // Loads every image the battle draws so they are ready before the first frame. endBattle
        // clears the same list, so the two lists must be kept in step.
        SpriteDrawer.getImage(backgroundImageIds[backgroundId]);
        SpriteDrawer.getImage(39);
        SpriteDrawer.getImage(40);
        SpriteDrawer.getImage(41);
        SpriteDrawer.getImage(42);
        SpriteDrawer.getImage(43);
        SpriteDrawer.getImage(44);
        SpriteDrawer.getImage(15);
        SpriteDrawer.getImage(19);
        SpriteDrawer.getImage(24);
        heroIndexes = heroes;
        heroCount = heroes.length;
        // One command per hero slot; resetCommands fills it with -1 before each command phase.
        commands = new int[heroCount];
        enemyIds = new int[enemies.length];
        enemyCount = enemyIds.length;
        units = new Actor[heroCount + enemyCount];
        for(int j = 0; j < heroCount; j++)
        {
            SpriteDrawer.getImage(portraitIds[heroes[j]]);
            units[j] = SpriteDrawer.createSprite(heroSpriteIds[heroes[j]], 0, false);
            units[j].stats = new Stats();
            // The battle works on a copy of the stored hero stats. Changes reach
            // SpriteDrawer.heroes only when endBattle copies them back.
            units[j].stats.copyFrom(SpriteDrawer.heroes[heroIndexes[j]]);
            // The id equals the slot, and targetIds and getUnit rely on that.
            units[j].id = j;
            units[j].x = heroX[heroes[j]];
            units[j].y = heroY[heroes[j]];
        }

        // maxEnemyLevel is reset for each battle and feeds calcExpGain and the gold reward in
        // enterResult.
        maxEnemyLevel = 0;
        // enemy rows hold {id, level, sprite}
        for(int k = heroCount; k < units.length; k++)
        {
            enemyIds[k - heroCount] = enemies[k - heroCount][0];
            units[k] = SpriteDrawer.createSprite(enemies[k - heroCount][2], 0, false);
            units[k].stats = new Stats();
            // Enemy stats come from the enemy id and level, then recalculate derives the rest.
            units[k].stats.setup(enemies[k - heroCount][0], enemies[k - heroCount][1]);
            units[k].stats.recalculate();
            // minEnemyLevel only ever decreases here, and endBattle resets it to 99. It therefore holds
            // the lowest enemy level across the battles since the last reset.
            if(minEnemyLevel > enemies[k - heroCount][1])
                minEnemyLevel = enemies[k - heroCount][1];
            if(enemies[k - heroCount][1] > maxEnemyLevel)
                maxEnemyLevel = enemies[k - heroCount][1];
            units[k].id = k;
            // Exactly two enemies use row 0 of the position tables, and any other count uses row
            // 1, which has three slots. For example, two enemies stand at x 65 and 28.
            units[k].x = xTable[enemyCount != 2 ? 1 : 0][k - heroCount];
            units[k].y = yTable[enemyCount != 2 ? 1 : 0][k - heroCount];
        }

        // These actors are created from preloadAnimIds at battle start and are dropped by
        // endBattle.
        preloadedActors = new Actor[preloadAnimIds.length];
        for(int l = 0; l < preloadedActors.length; l++)
            preloadedActors[l] = SpriteDrawer.createSprite(preloadAnimIds[l], 0, false);

        // targetIds and commandArgs are indexed by unit slot for both sides, because enemies store
        // their target and skill in the same arrays during enemyTurn.
        targetIds = new int[units.length];
        commandArgs = new int[units.length];
        outcome = 0;
        battleOver = false;
        // beginTurn ticks statuses and selects the first hero able to act, which opens the command
        // menu.
        beginTurn();
    }

    /**
     * -1 means no command. During execution a hero with -1 does nothing and is advanced once
     * popups are clear.
     */
    private void resetCommands()
    {
        for(int i = 0; i < commands.length; i++)
            commands[i] = -1;

    }

    /**
     * Must run while units is still set: it reads each hero's battle stats before the references
     * are nulled.
     */
    public final void endBattle()
    {
        for(int i = 0; i < heroCount; i++)
        {
            Actor unit = getUnit(i);
            // Clearing leveledUp before the copy keeps it from carrying into the stored hero and
            // the next battle's result pages.
            unit.stats.leveledUp = false;
            SpriteDrawer.heroes[heroIndexes[i]].copyFrom(unit.stats);
            SpriteDrawer.clearImage(portraitIds[heroIndexes[i]]);
        }

        // Resetting to 99 restarts the running minimum that startBattle lowers.
        minEnemyLevel = 99;
        heroIndexes = null;
        enemyIds = null;
        units = null;
        preloadedActors = null;
        effect = null;
        // The images released here match those loaded in startBattle, including the per-hero
        // portraits cleared above.
        SpriteDrawer.clearAnimations();
        SpriteDrawer.clearImage(backgroundImageIds[backgroundId]);
        SpriteDrawer.clearImage(39);
        SpriteDrawer.clearImage(40);
        SpriteDrawer.clearImage(41);
        SpriteDrawer.clearImage(42);
        SpriteDrawer.clearImage(43);
        SpriteDrawer.clearImage(44);
        SpriteDrawer.clearImage(15);
        SpriteDrawer.clearImage(19);
        SpriteDrawer.clearImage(24);
        System.gc();
    }

    /**
     * Ticks timed statuses at the start of each round, then finds the first hero who can be
     * commanded. Status 4 carries attackBonus, status 5 is the buff set by finishSkill, status 2
     * carries dotDamage and status 3 blocks commands. A status whose counter drops to 0 or below
     * is cleared; for example statusTurns[4] at 1 becomes 0 and the bonus ends this round.
     */
    private void beginTurn()
    {
        boolean flag = false;
        for(int i = 0; i < units.length; i++)
        {
            Actor unit = getUnit(i);
            if(hasStatus(unit.stats, 4))
            {
                unit.stats.statusTurns[4]--;
                if(unit.stats.statusTurns[4] <= 0)
                {
                    unit.stats.attackBonus = 0;
                    unit.stats.status[4] = 0;
                }
            }
            if(hasStatus(unit.stats, 5))
            {
                unit.stats.statusTurns[5]--;
                if(unit.stats.statusTurns[5] <= 0)
                    unit.stats.status[5] = 0;
            }
            // The else chain handles only one of statuses 2, 3 and 1 per unit each round, so
            // status 3 ticks only while status 2 is not set, and status 1 clears only when neither
            // is set.
            if(hasStatus(unit.stats, 2))
            {
                unit.stats.statusTurns[2]--;
                if(unit.stats.statusTurns[2] <= 0)
                {
                    unit.stats.dotDamage = 0;
                    unit.stats.status[2] = 0;
                }
            } else
            if(hasStatus(unit.stats, 3))
            {
                unit.stats.statusTurns[3]--;
                if(unit.stats.statusTurns[3] <= 0)
                    unit.stats.status[3] = 0;
            } else
            if(hasStatus(unit.stats, 1) && unit.stats.hp > 0 && i < heroCount)
            {
                unit.stats.status[1] = 0;
                unit.setAction(0, true);
            }
        }

        // find the first hero able to take a command
        turnIndex = -1;
        // If no hero can act, turnIndex runs past the last hero and the round goes straight to
        // execution. For example, with two heroes both down, turnIndex reaches 2 and
        // startExecutionPhase runs.
        while(!flag)
        {
            turnIndex++;
            if(turnIndex > heroCount - 1)
            {
                turnIndex = 0;
                resetCommands();
                startExecutionPhase();
                return;
            }
            Actor unit = getUnit(turnIndex);
            if(!hasStatus(unit.stats, 3) && unit.stats.hp > 0)
            {
                // Action 6 marks the hero whose command is being chosen.
                unit.setAction(6, true);
                flag = true;
            }
        }

        resetCommands();
        // State 0 shows the command menu for turnIndex.
        state = 0;
    }

    /**
     * Called once per frame from draw, before processHero and processEnemy. It only does work in
     * state 0, where it sets the prompt, and state 1, where it runs the current actor. In state 1,
     * actorReady means the actor at actorIndex has not started yet, and pendingAdvance means it
     * has finished.
     */
    private void updateState()
    {
        if(!battleOver && outcome == 0)
        {
            switch(state)
            {
            case 0:
                message = "\u9009\u62e9\u6307\u4ee4";
                break;

            case 1:
                // Starting an actor clears both flags, so the branches below wait for that actor's
                // handler to finish.
                if(actorReady)
                {
                    message = null;
                    pendingAdvance = false;
                    actorReady = false;
                    // Heroes execute the command chosen in the menu; enemy slots choose their own
                    // action in enemyTurn.
                    if(actorIndex < heroCount)
                    {
                        Actor unit = getUnit(actorIndex);
                        // A hero who fell before acting is skipped at once.
                        if(unit.stats.hp <= 0)
                        {
                            nextActor();
                            return;
                        }
                        if(hasStatus(unit.stats, 3) && unit.stats.dotDamage > 0)
                            showFloatingText(String.valueOf(unit.stats.dotDamage), unit.x, unit.y - 50, unit.id, 1);
                        // Action 10 is used for commands 0, 1 and 3 and action 1 for command 2.
                        // handleHeroSkill, handleBribe and handleItemUse wait for action 10, and
                        // handleAttack waits for action 1.
                        switch(commands[actorIndex])
                        {
                        case 0:
                            unit.setAction(10, true);
                            break;

                        case 2:
                            unit.setAction(1, true);
                            break;

                        case 3:
                            unit.setAction(10, true);
                            break;

                        case 1:
                            unit.setAction(10, true);
                            break;
                        }
                        return;
                    }
                    enemyTurn();
                    return;
                }
                // pendingAdvance is set by finishSkill, useBattleItem, the no-command case below,
                // or by draw when all popups have finished.
                if(pendingAdvance)
                {
                    nextActor();
                    return;
                }
                // While a hero's action runs, the matching handler is polled each frame and does
                // its work only once the starting animation has finished.
                if(actorIndex < heroCount)
                {
                    switch(commands[actorIndex])
                    {
                    case -1:
                        // A hero with no command waits while popups are pending. draw then sets
                        // pendingAdvance when they clear, so either way the hero is advanced.
                        if(!popupsPending)
                            pendingAdvance = true;
                        break;

                    case 1:
                        handleHeroSkill();
                        return;

                    case 2:
                        handleAttack();
                        return;

                    case 3:
                        handleItemUse();
                        return;

                    case 0:
                        handleBribe();
                        return;
                    }
                    return;
                }
                // An enemy whose commandArgs holds a skill id runs its skill here. With 0 its
                // plain attack is resolved in processEnemy when its attack animation ends.
                if(commandArgs[actorIndex] > 0)
                {
                    handleEnemySkill();
                    return;
                }
                break;
            }
        }
    }

    /**
     * Moves to the next unit slot and marks it ready to start. After the last slot a new round
     * begins. For example, with two heroes and three enemies, going from index 4 to 5 calls
     * beginTurn.
     */
    private void nextActor()
    {
        actorReady = true;
        actorIndex++;
        if(actorIndex > units.length - 1)
            beginTurn();
    }

    /**
     * The enemy turn. It is called only when actorIndex is at or past
     * heroCount.
     */
    private void enemyTurn()
    {
        // Skips enemies with flag 4. Dead or status-3 enemies also pass, showing their dotDamage
        // if alive. Otherwise the enemy picks a living hero and starts action 1. A random roll
        // above 40 chooses a plain attack (commandArgs 0), and any other roll chooses a random
        // usable skill, falling back to a plain attack when none is usable.
        Actor unit = getUnit(actorIndex);
        if(unit.hasFlag(4))
        {
            nextActor();
            return;
        }
        if(unit.stats.hp <= 0 || hasStatus(unit.stats, 3))
        {
            if(unit.stats.dotDamage > 0 && unit.stats.hp > 0)
                showFloatingText(String.valueOf(unit.stats.dotDamage), unit.x, unit.y - 50, unit.id, 1);
            nextActor();
            return;
        }
        if(SpriteDrawer.randomInRange(0, 0, 100) > 40)
        {
            Actor target = pickHero();
            if(target.id != -1)
            {
                unit.setAction(1, true);
                targetIds[actorIndex] = target.id;
                commandArgs[actorIndex] = 0;
            }
        } else
        {
            Actor target = pickHero();
            if(target.id != -1)
            {
                unit.setAction(1, true);
                targetIds[actorIndex] = target.id;
                // The enemy's own id, taken from enemyIds by its position among enemies, selects
                // which skills it may use.
                int skillIds[] = SpriteDrawer.getUsableSkillIds(unit.stats, enemyIds[actorIndex - heroCount]);
                if(skillIds.length > 0)
                {
                    commandArgs[actorIndex] = skillIds[SpriteDrawer.randomInRange(0, 0, skillIds.length)];
                } else
                {
                    commandArgs[actorIndex] = 0;
                }
            }
        }
    }

    /**
     * Draws random hero slots until one has hp above zero.
     */
    private Actor pickHero()
    {
        Actor unit;
        do
            unit = getUnit(SpriteDrawer.randomInRange(0, 0, heroCount));
        while(unit.stats.hp <= 0);

        return unit;
    }

    /**
     * Draws random slots in the enemy range, heroCount up to heroCount + enemyCount, until one has
     * hp above zero.
     */
    private Actor pickMonster()
    {
        Actor unit;
        do
            unit = getUnit(SpriteDrawer.randomInRange(0, heroCount, heroCount + enemyCount));
        while(unit.stats.hp <= 0);

        return unit;
    }

    /**
     * Per-frame animation housekeeping for the hero in slot: after hits and attacks finish, the hero
     * goes back to idle (action 0) or to the down pose (action 5).
     */
    private void processHero(int slot)
    {
        Actor unit = getUnit(slot);
        // This runs after updateState in the same frame, so a finished action-10 or action-1 hero
        // has already been handled by its command handler before it is returned to idle here. That
        // is why each handler fires only once.
        switch(unit.getAction())
        {
        case 0:
            if(unit.stats.hp <= 0)
                unit.setAction(5, true);
            break;

        case 1:
        case 10:
            if(unit.finished)
            {
                if(hasStatus(unit.stats, 2))
                    showFloatingText(String.valueOf(unit.stats.dotDamage), unit.x, unit.y - 50, unit.id, 1);
                unit.setAction(0, true);
            }
            break;

        // Action 2 is the hit reaction. A positive pending damage is shown as a style-1 popup,
        // which subtracts it when it finishes. Zero damage becomes -1 and shows the miss image, so
        // nothing is subtracted and later damage >= 0 checks skip this hero.
        case 2:
            if(unit.finished)
            {
                unit.setAction(0, true);
                if(unit.stats.damage > 0)
                {
                    showFloatingText(String.valueOf(unit.stats.damage), unit.x, unit.y - 50, unit.id, 1);
                } else
                {
                    unit.stats.damage = -1;
                    showFloatingText("\u672a\u51fb\u4e2d", unit.x - 18, unit.y - 50, unit.id, 0);
                }
            }
            break;

        case 3:
            if(unit.stats.hp <= 0)
                unit.setAction(5, true);
            break;

        // Action 4 is played by living heroes once all enemies are defeated. Reaching action 12 is
        // what draw waits for before showing the results.
        case 4:
            if(unit.finished)
                unit.setAction(12, true);
            break;

        case 9:
            if(unit.stats.hp <= 0)
                unit.setAction(5, true);
            break;

        // A downed hero returns to idle once healed or revived and the down animation has
        // finished.
        case 5:
            if(unit.stats.hp > 0 && unit.finished)
                unit.setAction(0, true);
            break;
        }
    }

    /**
     * Per-frame housekeeping for the enemy in slot. Flag 64 marks the enemy as defeated; it is then skipped
     * for drawing, targeting and counting.
     */
    private void processEnemy(int slot)
    {
        // actorIndex is the acting unit, so inside this method's attack branch it is this enemy
        // only during its own turn.
        Actor unit = getUnit(slot + heroCount);
        if(unit.stats.hp <= 0)
            unit.setFlag(64, true);
        if(unit.hasFlag(64))
            return;
        switch(unit.getAction())
        {
        case 0:
            if(unit.stats.hp <= 0)
                unit.setFlag(64, true);
            break;

        case 1:
            if(unit.finished)
            {
                if(hasStatus(unit.stats, 2))
                    showFloatingText(String.valueOf(unit.stats.dotDamage), unit.x, unit.y - 50, unit.id, 1);
                unit.setAction(0, true);
                // A plain attack resolves when the enemy's attack animation ends. A dead target is
                // replaced by a random living hero. A target with status 1 is hit with attack
                // power 1, otherwise with the enemy's attack. The hero then plays action 2, which
                // processHero turns into a popup.
                if(commandArgs[actorIndex] == 0)
                {
                    Actor target = getUnit(targetIds[actorIndex]);
                    if(target.stats.hp <= 0)
                        target = pickHero();
                    if(hasStatus(target.stats, 1))
                        target.stats.damage = calcDamage(unit.stats, target.stats, 1);
                    else
                        target.stats.damage = calcDamage(unit.stats, target.stats, unit.stats.attack);
                    target.setAction(2, true);
                }
            }
            break;

        // Action 3 is the hit reaction started by handleAttack, and action 2 the one started by
        // finishSkill or the bribe effect. Both end with a damage or miss popup.
        case 2:
        case 3:
            if(unit.finished)
            {
                unit.setAction(0, true);
                if(unit.stats.damage > 0)
                {
                    showFloatingText(String.valueOf(unit.stats.damage), unit.x, unit.y - 50, unit.id, 1);
                } else
                {
                    unit.stats.damage = -1;
                    showFloatingText("\u672a\u51fb\u4e2d", unit.x - 18, unit.y - 50, unit.id, 0);
                }
            }
            break;
        }
    }

    /**
     * Resolves a hero's plain attack once the attack animation ends. A target already defeated
     * (flag 64) is swapped for a random living enemy. Damage uses attack plus attackBonus, and the
     * target plays action 3.
     */
    private void handleAttack()
    {
        Actor unit = getUnit(actorIndex);
        switch(unit.getAction())
        {
        case 1:
            if(unit.finished)
            {
                Actor target = getUnit(targetIds[actorIndex]);
                if(target.hasFlag(64))
                    target = pickMonster();
                target.stats.damage = calcDamage(unit.stats, target.stats, unit.stats.attack + unit.stats.attackBonus);
                target.setAction(3, true);
            }
            break;
        }
    }

    /**
     * Starts the chosen skill once the hero's action-10 animation ends. commandArgs holds the
     * skill id stored by assignCommand.
     */
    private void handleHeroSkill()
    {
        Actor unit = getUnit(actorIndex);
        switch(unit.getAction())
        {
        case 10:
            if(unit.finished)
                startSkill(SpriteDrawer.skills[commandArgs[actorIndex]], unit);
            break;
        }
    }

    /**
     * Same as handleHeroSkill but waits for action 1, which enemyTurn starts for every enemy
     * action.
     */
    private void handleEnemySkill()
    {
        Actor unit = getUnit(actorIndex);
        switch(unit.getAction())
        {
        case 1:
            if(unit.finished)
                startSkill(SpriteDrawer.skills[commandArgs[actorIndex]], unit);
            break;
        }
    }

    /**
     * Starts a skill: pays its MP cost, spawns its effect animation and stores the pending damage
     * or heal in each target's stats.damage. finishSkill applies it when the effect finishes.
     */
    private void startSkill(Skill skill, Actor user)
    {
        user.stats.addMp(-skill.mpCost);
        if(skill.flashScreen == 1)
            flashTimer = 1000;
        // targetType 0 is a single target taken from targetIds. A dead or defeated target is
        // swapped for a random living unit on the same side unless the skill revives. The effect
        // sprite is placed on that target.
        if(skill.targetType == 0)
        {
            Actor target = getUnit(targetIds[actorIndex]);
            if(skill.revives != 1 && (target.stats.hp <= 0 || target.hasFlag(64)))
            {
                if(target.id < heroCount)
                    target = pickHero();
                else
                    target = pickMonster();
                targetIds[actorIndex] = target.id;
            }
            // draw reads skills[commandArgs[actorIndex]] every frame while the effect plays, so
            // this keeps the id in place for the effect and for finishSkill.
            commandArgs[actorIndex] = skill.id;
            effect = SpriteDrawer.createSprite(skill.effectSprite, 0, false);
            effect.setAction(skill.effectAction, true);
            effect.x = target.x;
            effect.y = target.y;
            // The attack share of the power depends on the user's kind: 60% below kind 3,
            // otherwise 50%. For example, power 100 with attack 50 gives 130 or 125 before
            // calcHealAmount's bonus. A support skill (power -1) leaves no damage pending.
            if(skill.power == -1)
                target.stats.damage = -1;
            else
            if(user.stats.kind < 3)
                target.stats.damage = calcHealAmount(user.stats, skill.power + user.stats.attack * 60 / 100);
            else
                target.stats.damage = calcHealAmount(user.stats, skill.power + user.stats.attack * 50 / 100);
        } else
        {
            effect = SpriteDrawer.createSprite(skill.effectSprite, 0, false);
            effect.setAction(skill.effectAction, true);
            // Area damage skills hit every enemy not marked with flag 64. Entries for defeated
            // enemies stay 0 in effectX and effectY, and draw skips those positions.
            if(skill.power != -1)
            {
                effectX = new int[enemyCount];
                effectY = new int[enemyCount];
                for(int i = 0; i < enemyCount; i++)
                {
                    Actor target = getUnit(i + heroCount);
                    if(target.hasFlag(64))
                        continue;
                    target.stats.damage = calcHealAmount(user.stats, skill.power + user.stats.attack * 60 / 100);
                    effectX[i] = target.x;
                    effectY[i] = target.y;
                }

            } else
            {
                // Area support skills (power -1) cover the living heroes. targetIds becomes -1 so
                // the single-target branch of finishSkill never matches. calcHealAmount passes -1
                // through, so damage stays -1 and no hit reaction is queued.
                targetIds[actorIndex] = -1;
                effectX = new int[heroCount];
                effectY = new int[heroCount];
                for(int j = 0; j < heroCount; j++)
                {
                    Actor target = getUnit(j);
                    if(target.stats.hp > 0)
                    {
                        target.stats.damage = calcHealAmount(user.stats, skill.power);
                        effectX[j] = target.x;
                        effectY[j] = target.y;
                    }
                }

            }
        }
    }

    /**
     * Runs when the skill effect finishes. Units holding pending damage (>= 0) play action 2 and
     * take it through their popup. For a support skill, the single target or each living hero
     * receives a revive or heal stored as negative damage, equal to healAmount + level * 11
     * (healAmount 50 at level 10 stores -160), or the status-5 buff for buffTurns rounds.
     */
    private void finishSkill(Skill skill)
    {
        boolean flag = false;
        for(int i = 0; i < units.length; i++)
        {
            if(units[i].stats.damage >= 0)
            {
                units[i].setAction(2, true);
                continue;
            }
            if(skill.power != -1)
                continue;
            if(skill.targetType == 0)
            {
                if(targetIds[actorIndex] != units[i].id)
                    continue;
                Actor target = getUnit(targetIds[actorIndex]);
                if(target.stats.hp <= 0 && skill.revives == 1)
                {
                    target.stats.damage = -(skill.healAmount + target.stats.level * 11);
                    showFloatingText(String.valueOf(Math.abs(target.stats.damage)), target.x, target.y - 50, target.id, 2);
                }
                // flag is set here and cleared again when a heal popup is queued. The turn then
                // advances either through pendingAdvance below or through draw once the heal
                // popups end.
                if(!flag)
                    flag = true;
                if(skill.healAmount > 0)
                {
                    target.stats.damage = -(skill.healAmount + target.stats.level * 11);
                    showFloatingText(String.valueOf(Math.abs(target.stats.damage)), target.x, target.y - 50, target.id, 2);
                    flag = false;
                }
                continue;
            }
            if(units[i].id >= heroCount || units[i].stats.hp <= 0)
                continue;
            if(skill.buffFlag > 0)
            {
                units[i].stats.status[5] = 1;
                units[i].stats.statusTurns[5] = skill.buffTurns;
                if(!flag)
                    flag = true;
                continue;
            }
            if(skill.healAmount > 0)
            {
                Actor target;
                (target = units[i]).stats.damage = -(skill.healAmount + target.stats.level * 11);
                showFloatingText(String.valueOf(Math.abs(target.stats.damage)), target.x, target.y - 50, target.id, 2);
            }
        }

        if(flag)
            pendingAdvance = true;
    }

    /**
     * Applies the chosen item once the hero's action-10 animation ends. The item was already
     * removed from the inventory when the target was confirmed.
     */
    private void handleItemUse()
    {
        Actor unit = getUnit(actorIndex);
        switch(unit.getAction())
        {
        case 10:
            if(unit.finished)
                useBattleItem();
            break;
        }
    }

    private void useBattleItem()
    {
        // commandArgs holds the item id stored by assignCommand.
        Item item = SpriteDrawer.items[commandArgs[actorIndex]];
        // A nonzero scope restores every living hero. The restore amounts are stored in hpGain and
        // mpGain, and the style-2 and style-3 popups add them when they finish.
        if(item.scope != 0)
        {
            for(int i = 0; i < heroCount; i++)
            {
                Actor target = getUnit(i);
                if(target.stats.hp <= 0)
                    continue;
                if(item.hpRestore > 0)
                {
                    showFloatingText(String.valueOf(item.hpRestore), target.x, target.y - 50, target.id, 2);
                    target.stats.hpGain = item.hpRestore;
                }
                if(item.mpRestore > 0)
                {
                    showFloatingText(String.valueOf(item.mpRestore), target.x, target.y - 40, target.id, 3);
                    target.stats.mpGain = item.mpRestore;
                }
            }

        } else
        {
            Actor target = getUnit(targetIds[actorIndex]);
            // Kind 11 items are applied even to a hero with no hp left. Other kinds used on a dead
            // target queue no popup and end the turn directly through pendingAdvance.
            if(item.kind == 11)
            {
                if(item.hpRestore > 0)
                {
                    showFloatingText(String.valueOf(item.hpRestore), target.x, target.y - 50, target.id, 2);
                    target.stats.hpGain = item.hpRestore;
                }
                if(item.mpRestore > 0)
                {
                    showFloatingText(String.valueOf(item.mpRestore), target.x, target.y - 40, target.id, 3);
                    target.stats.mpGain = item.mpRestore;
                }
            } else
            if(target.stats.hp > 0)
            {
                if(item.hpRestore > 0)
                {
                    showFloatingText(String.valueOf(item.hpRestore), target.x, target.y - 50, target.id, 2);
                    target.stats.hpGain = item.hpRestore;
                }
                if(item.mpRestore > 0)
                {
                    showFloatingText(String.valueOf(item.mpRestore), target.x, target.y - 40, target.id, 3);
                    target.stats.mpGain = item.mpRestore;
                }
            } else
            {
                pendingAdvance = true;
            }
        }
    }

    private void handleBribe()
    {
        Actor unit = getUnit(actorIndex);
        switch(unit.getAction())
        {
        case 10:
            if(unit.finished)
                performBribe();
            break;
        }
    }

    /**
     * Spends totalCost gold and sets each living enemy's pending damage to its full max hp. Damage
     * is applied when the bribeEffect animation ends.
     */
    private void performBribe()
    {
        // The gold is spent here when the bribe resolves; handleListConfirm only checked that
        // enough was held.
        SpriteDrawer.addGold(-totalCost);
        // Sprite 59 is drawn at every stored enemy position in draw. When it finishes, every unit
        // with damage >= 0 plays its hit reaction.
        bribeEffect = SpriteDrawer.createSprite(59, 0, false);
        bribeEffect.setAction(0, true);
        effectX = new int[enemyCount];
        effectY = new int[enemyCount];
        for(int i = 0; i < enemyCount; i++)
        {
            Actor target = getUnit(i + heroCount);
            if(target.hasFlag(64))
                continue;
            target.stats.damage = target.stats.maxHp;
            effectX[i] = target.x;
            effectY[i] = target.y;
        }

    }

    /**
     * Damage formula. Kinds below 3 ignore defense and add 1 to 9 at random. Other kinds subtract
     * defense * 40 / 200 (defense 50 takes off 10) and fall back to 1 to 29 if the result is 0 or
     * less. Unless attackPower is -1, a hit then beats evasion or becomes 0, and a critical hit multiplies
     * by 1.5.
     */
    private int calcDamage(Stats attacker, Stats defender, int attackPower)
    {
        int damage;
        if(attacker.kind < 3)
        {
            damage = attackPower + SpriteDrawer.randomInRange(0, 1, 10);
        } else
        {
            // For example, attack power 40 against defense 50 gives 40 - 10 = 30 plus the random
            // bonus.
            damage = (attackPower - (defender.defense * 40) / 200) + SpriteDrawer.randomInRange(0, 1, 10);
            if(damage <= 0)
                damage = SpriteDrawer.randomInRange(0, 1, 30);
        }
        // Attack power -1 skips both the hit roll and the critical roll.
        if(attackPower != -1)
            if(SpriteDrawer.randomInRange(0, 0, 100) > defender.evasion)
            {
                // A critical hit also sets the top-bar message. For example, 30 damage becomes 45.
                if(SpriteDrawer.randomInRange(0, 0, 100) < attacker.critRate)
                {
                    message = "\u4f1a\u5fc3\u4e00\u51fb";
                    damage = (damage * 150) / 100;
                }
            } else
            {
                damage = 0;
            }
        return damage;
    }

    /**
     * Adds a random bonus of 10 to 39 and may multiply by 1.2 on a critical roll. For example, 130
     * plus a bonus of 20 gives 150, or 180 on a critical. -1 passes through unchanged, so support
     * skills keep their no-damage marker.
     */
    private static int calcHealAmount(Stats user, int amount)
    {
        int result = amount;
        if(amount != -1)
        {
            result = amount + SpriteDrawer.randomInRange(0, 10, 40);
            if(SpriteDrawer.randomInRange(0, 0, 100) < user.critRate)
                result = (result * 120) / 100;
        }
        return result;
    }

    /**
     * Dispatches key presses by state: 0 command menu, 4 enemy selection, 5 ally selection, 6
     * skill list, 7 item list, 8 result pages, 9 cost menu, 10 revive prompt and 11 bribe
     * confirmation. State 1, the execution phase, takes no input.
     */
    public final void handleInput()
    {
        switch(state)
        {
        case 1:
        default:
            break;

        case 4:
            updateEnemySelect();
            break;

        case 5:
            updateAllySelect();
            break;

        case 6:
            updateSkillList();
            break;

        case 7:
            updateItemList();
            break;

        case 0:
            // Key code 176 opens the entry under the cursor. The other codes move between the
            // centre entry and its four neighbours, and each outer entry can only move back to the
            // centre.
            if(SpriteDrawer.isPressed(176))
            {
                dispatchMenu(selectedCommand);
                return;
            }
            switch(selectedCommand)
            {
            case 0:
                if(SpriteDrawer.isPressed(513))
                {
                    selectedCommand = 1;
                    return;
                }
                if(SpriteDrawer.isPressed(1026))
                {
                    selectedCommand = 4;
                    return;
                }
                if(SpriteDrawer.isPressed(260))
                {
                    selectedCommand = 2;
                    return;
                }
                if(SpriteDrawer.isPressed(2056))
                    selectedCommand = 3;
                break;

            case 3:
                if(SpriteDrawer.isPressed(260))
                    selectedCommand = 0;
                break;

            case 4:
                if(SpriteDrawer.isPressed(513))
                    selectedCommand = 0;
                break;

            case 2:
                if(SpriteDrawer.isPressed(2056))
                    selectedCommand = 0;
                break;

            case 1:
                if(SpriteDrawer.isPressed(1026))
                    selectedCommand = 0;
                break;
            }
            break;

        case 10:
            handleRetryMenu();
            break;

        case 8:
            handleResult();
            break;

        case 9:
            handleCostMenu();
            break;

        case 11:
            handleListConfirm();
            break;
        }
    }

    /**
     * Called from the revive prompt. It refills hp and mp of every hero, clears statuses 2 and 3,
     * and restarts the round from state 0.
     */
    public final void restoreUnits()
    {
        state = 0;
        for(int i = 0; i < heroCount; i++)
        {
            Actor unit = getUnit(i);
            unit.stats.addHp(unit.stats.maxHp);
            unit.stats.addMp(unit.stats.maxMp);
            unit.stats.status[2] = 0;
            unit.stats.status[3] = 0;
        }

        beginTurn();
    }

    /**
     * Ends the battle through result mode 4, whose handling in handleResult leaves the battle
     * scene.
     */
    public final void beginVictory()
    {
        state = 0;
        battleOver = true;
        resultMode = 4;
        outcome = 3;
        enterResult(resultMode);
    }

    /**
     * Key code 32 revives the party: directly when bonusValues[8] is 2, otherwise only after the
     * controller's request call returns true, after which the controller is shown. Key code 64
     * ends the battle through beginVictory.
     */
    private void handleRetryMenu()
    {
        if(SpriteDrawer.isPressed(32))
        {
            if(SpriteDrawer.bonusValues[8] == 2)
            {
                restoreUnits();
                return;
            }
            if(SpriteDrawer.getInstance().controller.request(6, SpriteDrawer.bonusNames[6], 1, 0, 6, false, false))
            {
                SpriteDrawer.getInstance().controller.show(SpriteDrawer.getInstance().controller);
                return;
            }
        } else
        if(SpriteDrawer.isPressed(64))
            beginVictory();
    }

    /**
     * Opens the two-entry gold menu in state 9 with the first entry's text in the top bar.
     */
    private void openCostMenu()
    {
        menuIndex = 0;
        message = menuTexts[menuIndex];
        state = 9;
    }

    /**
     * On key code 176 with enough gold, entry 0 fills hp and entry 1 fills mp of every living
     * hero, and then its cost is paid. The menu stays open and no hero command is used up. Without
     * enough gold the controller request is tried instead. Key code 2316 toggles between the two
     * entries.
     */
    private void handleCostMenu()
    {
        if(SpriteDrawer.isPressed(176))
        {
            if(SpriteDrawer.gold >= goldCosts[menuIndex])
            {
                for(int i = 0; i < heroCount; i++)
                {
                    Actor unit = getUnit(i);
                    if(unit.stats.hp <= 0)
                        continue;
                    if(menuIndex == 0)
                    {
                        unit.stats.addHp(unit.stats.maxHp);
                        continue;
                    }
                    unit.stats.addMp(unit.stats.maxMp);
                }

                SpriteDrawer.addGold(-goldCosts[menuIndex]);
                return;
            }
            if(SpriteDrawer.getInstance().controller.request(3, SpriteDrawer.bonusNames[2], 1, 0, 3, false, false))
            {
                SpriteDrawer.getInstance().controller.show(SpriteDrawer.getInstance().controller);
                return;
            }
        } else
        {
            if(SpriteDrawer.isPressed(64))
            {
                state = 0;
                return;
            }
            if(SpriteDrawer.isPressed(2316))
            {
                if(menuIndex == 0)
                    menuIndex = 1;
                else
                    menuIndex = 0;
                message = menuTexts[menuIndex];
            }
        }
    }

    /**
     * Maps menu entries to actions: 0 bribe prompt, 1 skill list, 2 single-target attack, 3 item
     * list, 4 gold menu. selectedCommand keeps the entry and is later stored as the hero's
     * command.
     */
    private void dispatchMenu(int command)
    {
        switch(command)
        {
        case 0:
            openBribePrompt();
            break;

        case 2:
            startAttackSelect(true);
            break;

        case 4:
            openCostMenu();
            break;

        case 1:
            openSkillList();
            break;

        case 3:
            openItemList();
            break;
        }
    }

    private void openBribePrompt()
    {
        // the price is the summed max hp of all living enemies
        totalCost = 0;
        // Wraps tipText to 170 pixels, with '^' as the break character, for drawing in state 11.
        wrappedLines = SpriteDrawer.wrapText(tipText, SpriteDrawer.menuFont, 170, '^');
        // For example, living enemies with max hp 120 and 80 give a total cost of 200.
        for(int i = heroCount; i < enemyCount + heroCount; i++)
        {
            Actor unit = getUnit(i);
            if(unit.stats.hp > 0)
                totalCost = totalCost + unit.stats.maxHp;
        }

        state = 11;
    }

    private void closeList()
    {
        wrappedLines = null;
        state = 0;
    }

    /**
     * On key code 176 with enough gold the bribe goes to whole-enemy selection. The gold is spent
     * later in performBribe. Key code 64 closes the prompt.
     */
    private void handleListConfirm()
    {
        if(SpriteDrawer.isPressed(176))
        {
            if(SpriteDrawer.gold >= totalCost)
            {
                startAttackSelect(false);
                return;
            }
            if(SpriteDrawer.getInstance().controller.request(3, SpriteDrawer.bonusNames[2], 1, 0, 3, false, false))
            {
                SpriteDrawer.getInstance().controller.show(SpriteDrawer.getInstance().controller);
                return;
            }
        } else
        if(SpriteDrawer.isPressed(64))
            closeList();
    }

    /**
     * Sets up enemy selection in state 4, with the acting hero in action 7. Single mode puts the
     * cursor on the first enemy not marked defeated, highlights it with action 4 and shows its
     * character name. Otherwise every living enemy is highlighted and the fixed whole-group text
     * is shown.
     */
    private void startAttackSelect(boolean flag)
    {
        singleTarget = flag;
        Actor selected = getUnit(turnIndex);
        selected.setAction(7, true);
        if(flag)
        {
            cursor = 0;
            for(boolean found = false; !found;)
            {
                Actor candidate = getUnit(cursor + heroCount);
                if(candidate.hasFlag(64))
                {
                    cursor++;
                    if(cursor > enemyCount)
                        cursor = 0;
                } else
                {
                    found = true;
                    selected = candidate;
                }
            }

            message = SpriteDrawer.characters[enemyIds[cursor]].name;
            selected.setAction(4, true);
        } else
        {
            for(int i = heroCount; i < enemyCount + heroCount; i++)
            {
                Actor enemy = getUnit(i);
                if(enemy.stats.hp > 0)
                    enemy.setAction(4, true);
            }

            message = "\u5168\u4f53\u654c\u4eba";
        }
        state = 4;
    }

    /**
     * Restores the acting hero's marker pose and the idle pose of living enemies, then returns to
     * the command menu.
     */
    private void cancelEnemySelect()
    {
        getUnit(turnIndex).setAction(6, true);
        for(int i = heroCount; i < enemyCount + heroCount; i++)
        {
            Actor enemy = getUnit(i);
            if(enemy.stats.hp > 0)
                enemy.setAction(0, true);
        }

        state = 0;
    }

    /**
     * On confirm, the command is stored with the cursor enemy as target. An attack or bribe stores
     * 0 as its argument, and a skill stores the id of the skill at selectedRow. In single mode the
     * cursor wraps and skips enemies with flag 64. For example, with three enemies, the cursor at
     * 0 and slot 2 defeated, moving back goes 0 to 2 to 1.
     */
    private void updateEnemySelect()
    {
        if(SpriteDrawer.isPressed(64))
        {
            cancelEnemySelect();
            return;
        }
        if(SpriteDrawer.isPressed(176))
        {
            if(selectedCommand == 2)
            {
                assignCommand(turnIndex, cursor + heroCount, 0);
                return;
            }
            if(selectedCommand == 1)
            {
                assignCommand(turnIndex, cursor + heroCount, SpriteDrawer.getSkillAt(heroIndexes[turnIndex], selectedRow).id);
                return;
            }
            if(selectedCommand == 0)
                assignCommand(turnIndex, cursor + heroCount, 0);
        } else
        if(singleTarget)
        {
            boolean flag = false;
            if(SpriteDrawer.isPressed(260))
            {
                getUnit(cursor + heroCount).setAction(0, true);
                while(!flag)
                {
                    cursor--;
                    if(cursor < 0)
                        cursor = enemyCount - 1;
                    if(!getUnit(cursor + heroCount).hasFlag(64))
                    {
                        getUnit(cursor + heroCount).setAction(4, true);
                        flag = true;
                    }
                }

            } else
            if(SpriteDrawer.isPressed(2056))
            {
                getUnit(cursor + heroCount).setAction(0, true);
                while(!flag)
                {
                    cursor++;
                    if(cursor > enemyCount - 1)
                        cursor = 0;
                    if(!getUnit(cursor + heroCount).hasFlag(64))
                    {
                        getUnit(cursor + heroCount).setAction(4, true);
                        flag = true;
                    }
                }

            }
            message = SpriteDrawer.characters[enemyIds[cursor]].name;
        }
    }

    /**
     * Stores the selectedCommand as hero heroSlot's command together with its target unit id and skill or
     * item id, then moves to the next hero.
     */
    private void assignCommand(int heroSlot, int targetId, int argId)
    {
        commands[heroSlot] = selectedCommand;
        targetIds[heroSlot] = targetId;
        commandArgs[heroSlot] = argId;
        selectNextHero();
    }

    /**
     * Resets every hero's pose to match its state (status 1 to action 9, status 2 to action 3,
     * down to action 5, otherwise idle). It also clears enemy highlights and defaults the menu
     * cursor to entry 2. It then moves turnIndex to the next living hero without status 3, or
     * starts execution after the last hero.
     */
    private void selectNextHero()
    {
        selectedCommand = 2;
        for(int i = 0; i < heroCount; i++)
        {
            Actor hero = getUnit(i);
            if(hero.stats.hp > 0)
            {
                if(hero.stats.status[1] == 1)
                    hero.setAction(9, true);
                else
                if(hero.stats.status[2] == 1)
                    hero.setAction(3, true);
                else
                    hero.setAction(0, true);
            } else
            {
                hero.setAction(5, true);
            }
        }

        for(int j = 0; j < enemyCount; j++)
        {
            Actor enemy = getUnit(j + heroCount);
            if(enemy.stats.hp > 0 && enemy.getAction() != 0)
                enemy.setAction(0, true);
        }

        boolean flag = false;
        Actor next = null;
        while(!flag) 
        {
            turnIndex++;
            if(turnIndex > heroCount - 1)
            {
                startExecutionPhase();
                return;
            }
            next = getUnit(turnIndex);
            if(next.stats.hp > 0 && !hasStatus(next.stats, 3))
            {
                next.setAction(6, true);
                flag = true;
            }
        }
        state = 0;
    }

    /**
     * Sets up ally selection in state 5. Single mode starts the cursor on the acting hero; group
     * mode highlights every living hero.
     */
    private void startAllySelect(boolean single)
    {
        singleTarget = single;
        if(!single)
        {
            for(int i = 0; i < heroCount; i++)
            {
                Actor hero = getUnit(i);
                if(hero.stats.hp > 0)
                    hero.setAction(6, true);
            }

        } else
        {
            cursor = turnIndex;
            getUnit(turnIndex).setAction(6, true);
        }
        message = "\u9009\u62e9\u961f\u53cb";
        state = 5;
    }

    private void cancelAllySelect()
    {
        getUnit(cursor).setAction(0, true);
        getUnit(turnIndex).setAction(6, true);
        state = 0;
    }

    /**
     * Confirming a skill stores its id. Confirming an item removes it from the inventory at once
     * and stores the item id. Moving the cursor restores the old hero's status pose and wraps
     * through all heroes. Unlike enemy selection, downed heroes can be chosen and are shown with
     * action 11, so revive items and skills can target them.
     */
    private void updateAllySelect()
    {
        if(SpriteDrawer.isPressed(64))
        {
            cancelAllySelect();
            return;
        }
        if(SpriteDrawer.isPressed(176))
        {
            if(selectedCommand == 1)
            {
                assignCommand(turnIndex, cursor, SpriteDrawer.getSkillAt(heroIndexes[turnIndex], selectedRow).id);
                return;
            }
            if(selectedCommand == 3)
            {
                SpriteDrawer.inventory.removeItem(SpriteDrawer.items[chosenItemIndex]);
                assignCommand(turnIndex, cursor, chosenItemIndex);
            }
        } else
        if(singleTarget)
        {
            boolean flag = false;
            if(SpriteDrawer.isPressed(260))
            {
                if(hasStatus(getUnit(cursor).stats, 1))
                    getUnit(cursor).setAction(9, true);
                else
                if(hasStatus(getUnit(cursor).stats, 2))
                    getUnit(cursor).setAction(3, true);
                else
                if(getUnit(cursor).stats.hp > 0)
                    getUnit(cursor).setAction(0, true);
                else
                    getUnit(cursor).setAction(5, true);
                getUnit(turnIndex).setAction(7, true);
                while(!flag)
                {
                    cursor--;
                    if(cursor < 0)
                        cursor = heroCount - 1;
                    if(getUnit(cursor).stats.hp > 0)
                    {
                        getUnit(cursor).setAction(6, true);
                        flag = true;
                        continue;
                    }
                    if(getUnit(cursor).stats.hp <= 0)
                    {
                        getUnit(cursor).setAction(11, true);
                        flag = true;
                    }
                }

            } else
            if(SpriteDrawer.isPressed(2056))
            {
                if(hasStatus(getUnit(cursor).stats, 1))
                    getUnit(cursor).setAction(9, true);
                else
                if(hasStatus(getUnit(cursor).stats, 2))
                    getUnit(cursor).setAction(3, true);
                else
                if(getUnit(cursor).stats.hp > 0)
                    getUnit(cursor).setAction(0, true);
                else
                    getUnit(cursor).setAction(5, true);
                getUnit(turnIndex).setAction(7, true);
                while(!flag)
                {
                    cursor++;
                    if(cursor > heroCount - 1)
                        cursor = 0;
                    if(getUnit(cursor).stats.hp > 0)
                    {
                        getUnit(cursor).setAction(6, true);
                        flag = true;
                        continue;
                    }
                    if(getUnit(cursor).stats.hp <= 0)
                    {
                        getUnit(cursor).setAction(11, true);
                        flag = true;
                    }
                }

            }
        }
    }

    /**
     * Starts the execution phase at unit slot 0. actorReady lets updateState start that actor on
     * the next frame.
     */
    private void startExecutionPhase()
    {
        actorIndex = 0;
        actorReady = true;
        state = 1;
    }

    /**
     * The list is shown in state 6. Row ids come from getUnit's stats and the hero's character
     * index, while the row count and descriptions come from the hero's character index alone.
     */
    private void openSkillList()
    {
        skillListOpen = true;
        scrollOffset = 0;
        selectedRow = 0;
        listSkillIds = SpriteDrawer.getUsableSkillIds(getUnit(turnIndex).stats, heroIndexes[turnIndex]);
        listCount = SpriteDrawer.countUsableSkills(heroIndexes[turnIndex]);
        message = SpriteDrawer.getSkillAt(heroIndexes[turnIndex], selectedRow).description;
        state = 6;
    }

    private void closeSkillList()
    {
        skillListOpen = false;
        state = 0;
    }

    /**
     * Draws at most visibleRows rows, 22 pixels apart from y 105, starting at scrollOffset. For
     * example, scrollOffset 1 shows rows 1 to 4. The cursor is drawn at selectedRow minus
     * scrollOffset.
     */
    private void drawSkillList(Graphics graphics)
    {
        graphics.drawImage(SpriteDrawer.getImage(44), 30, 100, 20);
        graphics.setColor(3355443);
        int i = scrollOffset + visibleRows;
        for(int j = scrollOffset; j < i && j < listCount; j++)
        {
            Skill skill = SpriteDrawer.skills[listSkillIds[j]];
            graphics.drawImage(SpriteDrawer.getImage(11), 52, 105 + (j - scrollOffset) * 22, 20);
            graphics.drawImage(SpriteDrawer.getImage(35), 74, 105 + (j - scrollOffset) * 22, 20);
            graphics.drawImage(SpriteDrawer.getImage(15), 153, 105 + (j - scrollOffset) * 22, 20);
            SpriteDrawer.drawTile(graphics, skill.iconFrame, SpriteDrawer.getImage(12), 55, 107 + (j - scrollOffset) * 22, 0, 20, 16, 16);
            graphics.drawString(skill.name, 77, 107 + (j - scrollOffset) * 22, 20);
            game.drawDigitsRightAligned(graphics, SpriteDrawer.getImage(23), (new StringBuffer()).append(skill.mpCost).toString(), 185, 110 + (j - scrollOffset) * 22, 7, 0);
        }

        SpriteDrawer.drawTile(graphics, 0, SpriteDrawer.getImage(75), 30, 105 + (selectedRow - scrollOffset) * 22, 0, 20, 18, 18);
        SpriteDrawer.drawSoftKeyCenter(graphics, 32, 218);
        SpriteDrawer.drawSoftKeyRight(graphics, 208, 218);
    }

    private void updateSkillList()
    {
        if(SpriteDrawer.isPressed(64))
        {
            closeSkillList();
        } else
        {
            if(SpriteDrawer.isPressed(176))
            {
                Skill skill = SpriteDrawer.getSkillAt(heroIndexes[turnIndex], selectedRow);
                // The MP check happens here; startSkill deducts the cost later, when the skill
                // resolves.
                if(getUnit(turnIndex).stats.mp >= skill.mpCost)
                {
                    closeSkillList();
                    // Skills without damage (power -1) choose among heroes and others among
                    // enemies. targetType 0 makes the choice single-target.
                    if(hasNoDamage(skill))
                    {
                        startAllySelect(skill.targetType == 0);
                        return;
                    } else
                    {
                        startAttackSelect(skill.targetType == 0);
                        return;
                    }
                } else
                {
                    message = "\u7075\u529b\u4e0d\u8db3";
                    return;
                }
            }
            if(SpriteDrawer.isPressed(260))
            {
                if(selectedRow > 0)
                {
                    selectedRow--;
                    if(selectedRow < scrollOffset)
                        scrollOffset--;
                } else
                {
                    // Moving back from the first row wraps to the last and scrolls so the last
                    // page is full, clamped at 0. For example, six skills with four visible rows
                    // give row 5 and offset 2.
                    selectedRow = listCount - 1;
                    scrollOffset = listCount - visibleRows;
                    if(scrollOffset < 0)
                        scrollOffset = 0;
                }
                message = SpriteDrawer.getSkillAt(heroIndexes[turnIndex], selectedRow).description;
                return;
            }
            if(SpriteDrawer.isPressed(2056))
            {
                if(selectedRow < listCount - 1)
                {
                    selectedRow++;
                    if(selectedRow > (scrollOffset + visibleRows) - 1)
                        scrollOffset++;
                } else
                {
                    selectedRow = 0;
                    scrollOffset = 0;
                }
                message = SpriteDrawer.getSkillAt(heroIndexes[turnIndex], selectedRow).description;
                return;
            }
        }
    }

    /**
     * Fills the shared goods list with inventory items of kinds 10 and 11 and shows it in state 7.
     * The top bar shows the selected item's description, or a fixed text when the list is empty.
     */
    private void openItemList()
    {
        inventoryOpen = true;
        chosenItemIndex = -1;
        game.setShopList(SpriteDrawer.inventory.filterByKinds(new int[] {
            10, 11
        }), 4, 25);
        if(!SpriteDrawer.shownGoods.isEmpty())
            message = SpriteDrawer.shownGoods.getSelected().description;
        else
            message = "\u65e0\u7269\u54c1";
        state = 7;
    }

    private void closeItemList()
    {
        inventoryOpen = false;
        state = 0;
    }

    private void drawItemList(Graphics graphics)
    {
        graphics.drawImage(SpriteDrawer.getImage(44), 30, 100, 20);
        Item entries[] = SpriteDrawer.shownGoods.items;
        int first = SpriteDrawer.shownGoods.firstVisible;
        int size = SpriteDrawer.shownGoods.size;
        int visible = SpriteDrawer.shownGoods.visibleCount;
        int selected = SpriteDrawer.shownGoods.selectedIndex;
        graphics.setColor(3355443);
        if(visible > 0)
        {
            for(int i = 0; i < visible; i++)
            {
                int index = first + i;
                if(index >= size)
                    break;
                int rowY = 105 + i * 22;
                // Centres text in the 22-pixel row. For example, a line height of 16 gives (22 -
                // 16 + 3) / 4 = 2 pixels below the row top.
                int textTop = rowY + (22 - SpriteDrawer.lineHeight + 3) / 4;
                graphics.drawImage(SpriteDrawer.getImage(11), 52, rowY, 20);
                graphics.drawImage(SpriteDrawer.getImage(35), 74, rowY, 20);
                graphics.drawImage(SpriteDrawer.getImage(15), 153, rowY, 20);
                entries[index].drawIcon(graphics, 54, rowY);
                graphics.drawString(entries[index].name, 76, textTop, 20);
                game.drawDigitsRightAligned(graphics, SpriteDrawer.getImage(23), (new StringBuffer()).append(entries[index].count).toString(), 179, rowY + 5, 7, 0);
                if(selected == index)
                    SpriteDrawer.drawTile(graphics, 0, SpriteDrawer.getImage(75), 35, rowY, 0, 20, 18, 18);
            }

            // Scroll arrows appear only when more items exist than fit: the top arrow when rows
            // are hidden above, the bottom arrow when rows are hidden below.
            if(size > visible)
            {
                if(SpriteDrawer.shownGoods.firstVisible > 0)
                    SpriteDrawer.drawTile(graphics, 0, SpriteDrawer.getImage(18), 188, 104, 0, 20, 7, 6);
                if(SpriteDrawer.shownGoods.firstVisible + SpriteDrawer.shownGoods.visibleCount < SpriteDrawer.shownGoods.size)
                    SpriteDrawer.drawTile(graphics, 1, SpriteDrawer.getImage(18), 188, 184, 0, 20, 7, 6);
            }
        }
        SpriteDrawer.drawSoftKeyCenter(graphics, 32, 218);
        SpriteDrawer.drawSoftKeyRight(graphics, 208, 218);
    }

    private void updateItemList()
    {
        if(SpriteDrawer.isPressed(64))
        {
            closeItemList();
            return;
        }
        if(SpriteDrawer.shownGoods.isEmpty())
            return;
        // Scrolling only updates the description shown in the top bar.
        if(SpriteDrawer.shownGoods.handleScroll())
        {
            message = SpriteDrawer.shownGoods.getSelected().description;
            return;
        }
        if(SpriteDrawer.isPressed(176))
        {
            Item item;
            // The level check compares against the first stored hero, SpriteDrawer.heroes[0],
            // whichever hero is choosing.
            if((item = SpriteDrawer.shownGoods.getSelected()).requiredLevel <= SpriteDrawer.heroes[0].level)
            {
                closeItemList();
                chosenItemIndex = item.id;
                // Scope 0 items choose a single hero, others the whole party.
                startAllySelect(SpriteDrawer.shownGoods.getSelected().scope == 0);
                return;
            }
            message = (new StringBuffer("\u65e0\u6cd5\u4f7f\u7528,\u9700\u8981\u7b49\u7ea7")).append(item.requiredLevel).toString();
        }
    }

    private static boolean hasNoDamage(Skill skill)
    {
        return skill.power == -1;
    }

    /**
     * Linear search by id, because array positions do not follow slots. An id that no unit has
     * returns null.
     */
    private Actor getUnit(int id)
    {
        for(int j = 0; j < units.length; j++)
            if(units[j].id == id)
                return units[j];

        return null;
    }

    /**
     * Enemies count as gone only once processEnemy has set flag 64, while countAliveHeroes uses hp
     * alone.
     */
    private int countAliveEnemies()
    {
        int count = 0;
        for(int j = heroCount; j < heroCount + enemyCount; j++)
        {
            Actor enemy = getUnit(j);
            if(!enemy.hasFlag(64))
                count++;
        }

        return count;
    }

    private int countAliveHeroes()
    {
        int count = 0;
        for(int j = 0; j < heroCount; j++)
        {
            Actor hero = getUnit(j);
            if(hero.stats.hp > 0)
                count++;
        }

        return count;
    }

    /**
     * A status is active when its entry equals 1; counters in statusTurns are separate.
     */
    private static boolean hasStatus(Stats stats, int statusId)
    {
        return stats.status[statusId] == 1;
    }

    public final void draw(Graphics graphics)
    {
        graphics.setFont(SpriteDrawer.menuFont);
        // The revive prompt replaces the whole battle view and returns early, so no animation or
        // logic runs while it is shown.
        if(state == 10)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("\u662f\u5426\u60f3\u8981\u590d\u6d3b", 120 - graphics.getFont().stringWidth("\u662f\u5426\u60f3\u8981\u590d\u6d3b") / 2, 50, 20);
            graphics.drawString("\u91cd\u65b0\u6295\u5165\u6218\u6597", 120 - graphics.getFont().stringWidth("\u91cd\u65b0\u6295\u5165\u6218\u6597") / 2, 80, 20);
            graphics.drawString("\u786e\u5b9a", 0, 320 - graphics.getFont().getHeight(), 20);
            graphics.drawString("\u53d6\u6d88", 240 - graphics.getFont().stringWidth("\u53d6\u6d88"), 320 - graphics.getFont().getHeight(), 20);
            return;
        }
        for(int i = 0; i < units.length; i++)
            if(units[i] != null)
                units[i].update();

        // Order matters: actors advance their animation frames first, then updateState acts on
        // finished animations, and only then do processHero and processEnemy return finished units
        // to idle.
        updateState();
        for(int j = 0; j < heroCount; j++)
            processHero(j);

        for(int k = 0; k < enemyCount; k++)
            processEnemy(k);

        SpriteDrawer.fillScreen(graphics, 0);
        graphics.drawImage(SpriteDrawer.getImage(backgroundImageIds[backgroundId]), 0, 38, 20);
        if(flashTimer > 0)
        {
            // Alternates black and white each frame, so the screen flashes while flashTimer counts
            // down.
            if(--flashTimer % 2 == 0)
                graphics.setColor(0);
            else
                graphics.setColor(16777215);
            graphics.fillRect(0, 38, 240, 192);
        }
        game.sortByDepth(units, units.length);
        for(int l = 0; l < units.length; l++)
        {
            if(units[l].hasFlag(64))
                continue;
            units[l].draw(graphics);
            if(units[l].id >= heroCount)
            {
                drawHpBar(graphics, units[l]);
                if(hasStatus(units[l].stats, 2))
                    SpriteDrawer.drawTile(graphics, 1, SpriteDrawer.getImage(85), units[l].x + 15, units[l].y - 11, 0, 20, 11, 11);
                if(hasStatus(units[l].stats, 3))
                    SpriteDrawer.drawTile(graphics, 0, SpriteDrawer.getImage(85), units[l].x + 15, units[l].y - 22, 0, 20, 11, 11);
            }
        }

        if(bribeEffect != null)
        {
            // Positions left at 0 belong to enemies skipped when the effect started and are not
            // drawn.
            for(int i1 = 0; i1 < effectX.length; i1++)
                if(effectX[i1] != 0 && effectY[i1] != 0)
                    bribeEffect.drawAt(graphics, effectX[i1], effectY[i1], false, false);

            bribeEffect.update();
            if(bribeEffect.finished)
            {
                // When the bribeEffect ends, every unit with pending damage plays its hit reaction.
                // Their popups then subtract the damage.
                for(int j1 = 0; j1 < units.length; j1++)
                    if(units[j1].stats.damage >= 0)
                        units[j1].setAction(2, true);

                bribeEffect = null;
            }
        }
        if(effect != null)
        {
            Skill skill;
            // Uses the skill with the current actor's item id. commandArgs must still hold that id
            // until the effect finishes.
            if((skill = SpriteDrawer.skills[commandArgs[actorIndex]]).targetType == 0)
            {
                effect.draw(graphics);
            } else
            {
                for(int k1 = 0; k1 < effectX.length; k1++)
                    if(effectX[k1] != 0 && effectY[k1] != 0)
                        effect.drawAt(graphics, effectX[k1], effectY[k1], false, false);

            }
            effect.update();
            if(effect.finished)
            {
                finishSkill(skill);
                flashTimer = 0;
                effect = null;
            }
        }
        // Popups are drawn and applied only while no skill effect is playing. As a result, pending
        // values wait until finishSkill has queued them.
        if(effect == null)
        {
            for(int l1 = 0; l1 < popups.size(); l1++)
                ((Popup)popups.elementAt(l1)).draw(graphics);

            // apply the pending values once their popup has finished
            for(int i2 = 0; i2 < popups.size(); i2++)
            {
                Popup popup;
                if((popup = (Popup)popups.elementAt(i2)).finished)
                {
                    Actor target = getUnit(popup.unitId);
                    // Style 1 subtracts pending damage. Style 2 adds hpGain, or the absolute value
                    // of a negative damage from a heal or revive. Style 3 adds mpGain. Each value
                    // is reset to -1 so it is applied once.
                    if(popup.style == 1)
                    {
                        if(target.stats.damage >= 0)
                        {
                            target.stats.addHp(-target.stats.damage);
                            target.stats.damage = -1;
                        }
                    } else
                    if(popup.style == 2)
                    {
                        if(target.stats.hpGain > 0)
                        {
                            target.stats.addHp(target.stats.hpGain);
                            target.stats.hpGain = -1;
                        } else
                        {
                            target.stats.addHp(Math.abs(target.stats.damage));
                            target.stats.damage = -1;
                        }
                    } else
                    if(popup.style == 3 && target.stats.mpGain > 0)
                    {
                        target.stats.addMp(target.stats.mpGain);
                        target.stats.mpGain = -1;
                    }
                    popups.removeElementAt(i2);
                }
            }

        }
        // Once every queued popup is gone, the current actor is allowed to finish.
        if(popups.size() == 0 && popupsPending)
        {
            popupsPending = false;
            pendingAdvance = true;
        }
        drawBars(graphics);
        if(message != null)
        {
            graphics.setColor(3355443);
            graphics.drawString(message, 10, textY + 2, 20);
        }
        // Each panel's x comes from the character index, so a character always uses the same
        // place: 33, 93 or 153.
        for(int j2 = 0; j2 < heroCount; j2++)
            drawHeroPanel(graphics, 33 + heroIndexes[j2] * 60, 263, j2);

        if(skillListOpen)
            drawSkillList(graphics);
        if(inventoryOpen)
            drawItemList(graphics);
        if(state == 0)
            drawCommandMenu(graphics, 95, 135);
        // After a win, battleOver becomes true only once every living hero has reached action 12.
        // Outcome 2 then opens the experience page. Outcome 3 arrives with battleOver already set,
        // so this block is skipped.
        if(outcome != 0)
        {
            if(!battleOver)
            {
                battleOver = true;
                for(int k2 = 0; k2 < heroCount; k2++)
                {
                    Actor hero = getUnit(k2);
                    if(hero.stats.hp > 0 && hero.getAction() != 12)
                        battleOver = false;
                }

                if(battleOver)
                {
                    if(outcome == 2)
                        resultMode = 0;
                    enterResult(resultMode);
                }
            }
        } else
        {
            // With no enemies left, living heroes play action 4, which processHero turns into
            // action 12, and outcome 2 marks the win.
            if(countAliveEnemies() == 0)
            {
                for(int l2 = 0; l2 < heroCount; l2++)
                {
                    Actor hero = getUnit(l2);
                    if(hero.stats.hp > 0)
                        hero.setAction(4, true);
                }

                outcome = 2;
            }
            // Outside battle type 2 a wiped party gets the revive prompt (state 10); type 2 sets
            // outcome 3 and result mode 4 inline.
            if(countAliveHeroes() == 0)
                if(battleType != 2)
                {
                    state = 10;
                } else
                {
                    state = 0;
                    battleOver = true;
                    resultMode = 4;
                    outcome = 3;
                    enterResult(resultMode);
                }
        }
        if(battleOver)
        {
            graphics.drawImage(SpriteDrawer.getImage(44), 30, 100, 20);
            graphics.drawImage(SpriteDrawer.getImage(83), 87, 90, 20);
            drawResultPanel(graphics, 30, 100);
        }
        if(state == 9)
        {
            graphics.drawImage(SpriteDrawer.getImage(44), 30, 100, 20);
            graphics.setColor(3355443);
            // Prices are aligned 20 pixels right of the first entry's label, and the cursor moves
            // 40 pixels per entry.
            int priceX = (50 + graphics.getFont().stringWidth("\u57f9\u5143\u4e39")) + 20;
            graphics.drawString("\u57f9\u5143\u4e39", 50, 120, 20);
            graphics.drawString(String.valueOf(goldCosts[0]), priceX, 120, 20);
            graphics.drawString("\u5f52\u795e\u6563", 50, 160, 20);
            graphics.drawString(String.valueOf(goldCosts[1]), priceX, 160, 20);
            graphics.drawString("\u624b\u6301\u91d1:", 50, 190, 20);
            graphics.drawString(String.valueOf(SpriteDrawer.gold), 50 + graphics.getFont().stringWidth("\u624b\u6301\u91d1:") + 5, 190, 20);
            SpriteDrawer.drawTile(graphics, 0, SpriteDrawer.getImage(75), 30, 120 + menuIndex * 40, 0, 20, 18, 18);
        } else
        if(state == 11)
        {
            graphics.drawImage(SpriteDrawer.getImage(44), 30, 100, 20);
            graphics.setColor(3355443);
            for(int k3 = 0; k3 < wrappedLines.length; k3++)
                graphics.drawString(wrappedLines[k3], 35, 103 + k3 * SpriteDrawer.lineHeight, 20);

            SpriteDrawer.drawSoftKeyCenter(graphics, 32, 218);
            SpriteDrawer.drawSoftKeyRight(graphics, 208, 218);
        }
    }

    private void drawCommandMenu(Graphics graphics, int x, int y)
    {
        for(int k = 0; k < menuDx.length; k++)
        {
            // The selected entry uses a different frame image drawn 4 pixels up and to the left.
            if(k == selectedCommand)
                graphics.drawImage(SpriteDrawer.getImage(41), (x + menuDx[k]) - 4, (y + menuDy[k]) - 4, 20);
            else
                graphics.drawImage(SpriteDrawer.getImage(40), x + menuDx[k], y + menuDy[k], 20);
            SpriteDrawer.drawTile(graphics, menuIcons[k], SpriteDrawer.getImage(39), x + menuDx[k], y + menuDy[k], 0, 20, 18, 18);
        }

    }

    private static void drawBars(Graphics graphics)
    {
        graphics.drawImage(SpriteDrawer.getImage(43), 0, 260, 20);
        graphics.drawImage(SpriteDrawer.getImage(42), 0, 0, 20);
    }

    /**
     * The dark rectangle covers the missing share of each 51-pixel bar from the right. For
     * example, hp 30 of 60 gives a missing width of 25, drawn 23 pixels wide from x + 28.
     */
    private void drawHeroPanel(Graphics graphics, int x, int y, int heroSlot)
    {
        graphics.drawImage(SpriteDrawer.getImage(portraitIds[heroIndexes[heroSlot]]), x, y, 20);
        Actor hero = getUnit(heroSlot);
        game.drawDigitsRightAligned(graphics, SpriteDrawer.getImage(24), (new StringBuffer(String.valueOf(hero.stats.hp))).append("/").append(hero.stats.maxHp).toString(), x + 52, y + 30, 6, 0);
        SpriteDrawer.drawTile(graphics, 0, SpriteDrawer.getImage(19), x + 1, y + 36, 0, 20, 51, 6);
        graphics.setColor(8154726);
        graphics.fillRect(((x + 2) + 51) - (51 * (hero.stats.maxHp - hero.stats.hp)) / hero.stats.maxHp, y + 37, (51 * (hero.stats.maxHp - hero.stats.hp)) / hero.stats.maxHp - 2, 4);
        game.drawDigitsRightAligned(graphics, SpriteDrawer.getImage(24), (new StringBuffer(String.valueOf(hero.stats.mp))).append("/").append(hero.stats.maxMp).toString(), x + 52, y + 43, 6, 0);
        SpriteDrawer.drawTile(graphics, 1, SpriteDrawer.getImage(19), x + 1, y + 49, 0, 20, 51, 6);
        graphics.setColor(8154726);
        graphics.fillRect(((x + 2) + 51) - (51 * (hero.stats.maxMp - hero.stats.mp)) / hero.stats.maxMp, y + 50, (51 * (hero.stats.maxMp - hero.stats.mp)) / hero.stats.maxMp - 2, 4);
    }

    private static void drawHpBar(Graphics graphics, Actor unit)
    {
        int left = unit.x - 20;
        int top = unit.y - 50;
        // Longs keep the cubes from overflowing int; hp 2000 cubed is already above the int range.
        long hp = unit.stats.hp;
        long maxHp = unit.stats.maxHp;
        graphics.setColor(16777215);
        graphics.drawRect(left, top, 40, 5);
        graphics.setColor(16711680);
        graphics.fillRect(left + 1, top + 1, 2, 4);
        // width follows (hp / maxHp)^1.5, up to 39 pixels
        graphics.fillRect(left + 1, top + 1, sqrt((int)((hp * hp * hp * 1531L) / (maxHp * maxHp * maxHp))), 4);
    }

    /**
     * popupsPending lets draw notice when the last queued popup has finished.
     */
    private void showFloatingText(String text, int x, int y, int unitId, int style)
    {
        popupsPending = true;
        popups.addElement(new Popup(text, x, y, unitId, style));
    }

    /**
     * Page 0 lists experience per hero. Page 1 lists drops and gold. Page 2 lists heroes who
     * leveled up. Page 3 lists skills whose learn level equals a leveled hero's new level. Rows
     * are 25 pixels apart.
     */
    private void drawResultPanel(Graphics graphics, int x, int y)
    {
        graphics.setColor(3355443);
        switch(resultMode)
        {
        case 0:
        {
            int l = x + 30;
            int i1 = y + 15;
            int j1 = 1;
            graphics.drawString("\u83b7\u5f97\u7ecf\u9a8c", l + 26, i1, 20);
            for(int k1 = 0; k1 < heroCount; k1++)
                if(expGained[k1] > 0)
                {
                    graphics.drawString(SpriteDrawer.characters[heroIndexes[k1]].name, l, i1 + j1 * 25, 20);
                    graphics.drawString(String.valueOf(expGained[k1]), l + 75, i1 + j1 * 25, 20);
                    j1++;
                }

            break;
        }

        case 1:
        {
            int i2 = x + 40;
            int j2 = y + 15;
            int k2 = 0;
            for(int l2 = 0; l2 < rewardItems.length; l2++)
                if(rewardItems[l2] != null)
                {
                    graphics.drawString("\u83b7\u5f97", i2, j2 + k2 * 25, 20);
                    graphics.drawString(rewardItems[l2].name, i2 + 40, j2 + k2 * 25, 20);
                    k2++;
                }

            graphics.drawString("\u91d1\u94b1", i2, j2 + k2 * 25, 20);
            graphics.drawString((new StringBuffer()).append(moneyGained).toString(), i2 + 40, j2 + k2 * 25, 20);
            break;
        }

        case 2:
        {
            int l1 = x + 30;
            int i2 = y + 15;
            int j2 = 0;
            for(int k2 = 0; k2 < heroCount; k2++)
                if(getUnit(k2).stats.leveledUp)
                {
                    graphics.drawString(SpriteDrawer.characters[heroIndexes[k2]].name, l1, i2 + j2 * 25, 20);
                    graphics.drawString("\u7b49\u7ea7\u63d0\u5347", l1 + 50, i2 + j2 * 25, 20);
                    j2++;
                }

            break;
        }

        case 3:
        {
            int i3 = x + 10;
            int j3 = y + 15;
            int k3 = 0;
            for(int l3 = 0; l3 < heroCount; l3++)
                if(getUnit(l3).stats.leveledUp)
                {
                    Skill learned = null;
                    CharacterData data = SpriteDrawer.characters[heroIndexes[l3]];
                    for(int i4 = 0; i4 < data.skillIds.length; i4++)
                    {
                        if(getUnit(l3).stats.level != SpriteDrawer.skills[data.skillIds[i4]].learnLevel)
                            continue;
                        learned = SpriteDrawer.skills[data.skillIds[i4]];
                        break;
                    }

                    if(learned != null)
                    {
                        graphics.drawString(data.name, i3, j3 + k3 * 25, 20);
                        graphics.drawString((new StringBuffer("\u9886\u609f ")).append(learned.name).toString(), i3 + 42, j3 + k3 * 25, 20);
                    }
                    k3++;
                }

            break;
        }
        }
    }

    /**
     * Base experience is 2 * enemyCount * (maxEnemyLevel + 10); three enemies up to level 5 give
     * 90. A boss replaces it with a quarter of the boss's max hp. Otherwise a hero 6 or more
     * levels above gets 10% (9), and one 8 or more below gets 120% (108). bonusValues[0] equal to
     * 1 doubles the result.
     */
    private int calcExpGain(Stats stats)
    {
        int exp = (2 * enemyCount) * (maxEnemyLevel + 10);
        if(findBoss() != null)
            exp = (findBoss().stats.maxHp * 25) / 100;
        else
        if(stats.level - maxEnemyLevel >= 6)
            exp = (exp * 10) / 100;
        else
        if(maxEnemyLevel - stats.level >= 8)
            exp = (exp * 120) / 100;
        if(SpriteDrawer.bonusValues[0] == 1)
            exp *= 2;
        return exp;
    }

    private static Item rollDrop(Stats stats)
    {
        // Rolls under 20 drop an item. An enemy at level 5 or lower drops one of three fixed
        // items. Higher levels draw random items until one has a required level below level - 5
        // and a kind other than 13. For example, level 12 allows items needing less than 7.
        if(SpriteDrawer.randomInRange(0, 0, 100) < 20)
        {
            int levelLimit;
            if((levelLimit = stats.level - 5) <= 0)
            {
                int ids[] = {
                    9, 90, 91
                };
                return SpriteDrawer.items[ids[SpriteDrawer.randomInRange(0, 0, ids.length)]];
            }
            int index;
            do
                index = SpriteDrawer.randomInRange(0, 0, SpriteDrawer.items.length);
            while(SpriteDrawer.items[index].requiredLevel >= levelLimit || SpriteDrawer.items[index].kind == 13);
            return SpriteDrawer.items[index];
        } else
        {
            return null;
        }
    }

    /**
     * Page 0 reports each enemy id as defeated and grants experience to living heroes only. Page 1
     * rolls one drop per enemy and adds gold: a quarter of the boss's max hp, or (2 *
     * maxEnemyLevel + 60) / 10, which is 10 for level 20. Other pages only switch to state 8.
     */
    private void enterResult(int page)
    {
        switch(page)
        {
        case 0:
            for(int j = 0; j < enemyCount; j++)
                SpriteDrawer.onEnemyDefeated(enemyIds[j]);

            expGained = new int[heroCount];
            for(int k = 0; k < heroCount; k++)
            {
                Actor hero = getUnit(k);
                if(hero.stats.hp > 0)
                {
                    expGained[k] = calcExpGain(hero.stats);
                    hero.stats.addExp(expGained[k]);
                }
            }

            break;

        case 1:
            rewardItems = new Item[enemyCount];
            for(int l = 0; l < enemyCount; l++)
            {
                Actor enemy = getUnit(l + heroCount);
                rewardItems[l] = rollDrop(enemy.stats);
                SpriteDrawer.inventory.addItem(rewardItems[l]);
            }

            if(findBoss() != null)
                moneyGained = (findBoss().stats.maxHp * 25) / 100;
            else
                moneyGained = (2 * maxEnemyLevel + 60) / 10;
            SpriteDrawer.addGold(moneyGained);
            break;
        }
        state = 8;
    }

    /**
     * The confirm key moves through the result pages: experience, then drops, then level-ups, then
     * learned skills. enterResult then runs for the new page, unless the battle was left from the
     * drops page.
     */
    private void handleResult()
    {
        if(SpriteDrawer.isPressed(176))
        {
            switch(resultMode)
            {
            case 0:
                resultMode = 1;
                break;

            case 1:
                if(anyHeroLeveledUp())
                {
                    for(int i = 0; i < heroCount; i++)
                    {
                        Actor hero = getUnit(i);
                        if(hero.stats.leveledUp)
                        {
                            // A leveled hero is rebuilt from the level table, using its character
                            // index as the table index.
                            hero.stats.setup(heroIndexes[hero.id], SpriteDrawer.heroLevels[heroIndexes[hero.id]]);
                            hero.stats.recalculate();
                            hero.stats.refresh();
                        }
                    }

                    resultMode = 2;
                } else
                {
                    game.startScene(10, 7, null);
                    return;
                }
                break;

            case 2:
                if(anyHeroLearnedSkill())
                    resultMode = 3;
                else
                    game.startScene(10, 7, null);
                break;

            case 3:
                game.startScene(10, 7, null);
                break;

            case 4:
                if(battleType == 2)
                {
                    for(int j = 0; j < heroCount; j++)
                    {
                        Actor hero = getUnit(j);
                        hero.stats.addHp(hero.stats.maxHp);
                        hero.stats.addMp(hero.stats.maxMp);
                    }

                    game.startScene(10, 7, null);
                } else
                {
                    game.startScene(13, 7, null);
                }
                break;
            }
            enterResult(resultMode);
        }
    }

    private boolean anyHeroLeveledUp()
    {
        for(int i = 0; i < heroCount; i++)
        {
            Actor hero = getUnit(i);
            if(hero.stats.leveledUp)
                return true;
        }

        return false;
    }

    /**
     * True when a leveled hero's new level equals the learn level of one of its character's
     * skills, which is also the test page 3 uses.
     */
    private boolean anyHeroLearnedSkill()
    {
        for(int i = 0; i < heroCount; i++)
        {
            Actor hero = getUnit(i);
            if(hero.stats.leveledUp)
            {
                CharacterData data = SpriteDrawer.characters[heroIndexes[i]];
                for(int j = 0; j < data.skillIds.length; j++)
                    if(hero.stats.level == SpriteDrawer.skills[data.skillIds[j]].learnLevel)
                        return true;

            }
        }

        return false;
    }

    /**
     * Returns the first enemy whose kind is in the fixed boss list. Callers then use its max hp
     * for experience and gold.
     */
    private Actor findBoss()
    {
        for(int i = 0; i < enemyCount; i++)
        {
            Actor enemy = getUnit(i + heroCount);
            if(enemy.stats.kind == 12 || enemy.stats.kind == 13 || enemy.stats.kind == 14 || enemy.stats.kind == 15 || enemy.stats.kind == 21 || enemy.stats.kind == 25 || enemy.stats.kind == 47 || enemy.stats.kind == 48 || enemy.stats.kind == 55 || enemy.stats.kind == 56)
                return enemy;
        }

        return null;
    }

    /**
     * Integer Newton iteration starting at 2. It stops once the estimate stops falling or after 25
     * steps. For example, n = 16 goes 5, 4, 4 and returns 4.
     */
    private static int sqrt(int n)
    {
        if(n <= 0)
            return 0;
        int estimate = 2;
        int previous = 0;
        int steps = 0;
        do
        {
            if(steps++ >= 25)
                break;
            estimate = (estimate + n / estimate) / 2;
            if(previous <= estimate && steps != 1)
                break;
            previous = estimate;
        } while(true);
        return estimate;
    }

    /**
     * Groups the characters of one popup and reports finished when the last character, which
     * starts latest, has finished.
     */
    final class Popup
    {
        public FloatingChar chars[];
        public int spacing = 7;
        public int unitId = -1;
        public int style = -1;
        public boolean finished;

        Popup(String text, int x, int y, int unitIndex, int style)
        {
            this.unitId = unitIndex;
            this.style = style;
            // Numbers become one FloatingChar per character, 7 pixels apart, each delayed 2 more
            // frames than the one before. The miss text stays a single entry drawn as an image.
            if(!text.equals("\u672a\u51fb\u4e2d"))
            {
                // one bouncing character per digit, each starting a little later
                chars = new FloatingChar[text.length()];
                for(int i = 0; i < chars.length; i++)
                    chars[i] = new FloatingChar(BattleScreen.this, new String(new char[] {text.charAt(i)}), x + i * spacing, y, i * 2, style);

            } else
            {
                chars = new FloatingChar[1];
                chars[0] = new FloatingChar(BattleScreen.this, text, x, y, 0, style);
            }
            finished = false;
        }

        public final void draw(Graphics graphics)
        {
            if(finished)
                return;
            for(int i = 0; i < chars.length; i++)
            {
                chars[i].draw(graphics);
                if(i == chars.length - 1 && chars[i].finished)
                    finished = true;
            }

        }
    }

    /**
     * Current input and logic state; the values are listed at handleInput.
     */
    public int state;
    /**
     * Menu entry under the cursor. It also becomes the hero's command in assignCommand: 0 bribe, 1
     * skill, 2 attack, 3 item.
     */
    public int selectedCommand = 2;
    public SpriteDrawer game;
    public Actor units[];
    public Actor preloadedActors[];
    public Actor effect;
    public boolean singleTarget;
    public static int preloadAnimIds[];
    public int portraitIds[] = {50, 51, 52};
    public int backgroundImageIds[] = {47, 48, 49};
    public int heroSpriteIds[] = {9, 10, 11};
    public int heroX[] = {194, 215, 172};
    public int heroY[] = {170, 202, 142};
    public int xTable[][] = {{65, 28}, {65, 48, 28}};
    public int yTable[][] = {{141, 201}, {141, 169, 201}};
    public int backgroundId;
    public int turnIndex;
    public int cursor;
    public int heroIndexes[];
    public int heroCount;
    public int enemyIds[];
    public int enemyCount;
    public int targetIds[];
    /**
     * Per unit slot: a skill id, an item id or 0 for a plain attack or bribe.
     */
    public int commandArgs[];
    public int commands[];
    public int minEnemyLevel = 99;
    public int textY = 8;
    public String message;
    public boolean pendingAdvance;
    /**
     * 0 while fighting, 2 after all enemies are defeated, 3 when the battle ends through result
     * mode 4.
     */
    public int outcome;
    public boolean battleOver;
    public int battleType;
    public int maxEnemyLevel;
    public int effectX[];
    public int effectY[];
    /**
     * Frames left in the black and white flash started by skills with flashScreen set.
     */
    public int flashTimer = 0;
    public Actor bribeEffect;
    public int menuIndex;
    public static final int goldCosts[];
    public static final String menuTexts[];
    public int totalCost;
    public String tipText = "\u94b1\u80fd\u901a\u795e\uff0c\u4e5f\u53ef\u6740\u4eba\u3002\u8f6c\u77ac\u6d88\u706d\u6240\u6709\u654c\u4eba\uff0c\u4f7f\u7528\u6b64\u62db\u6d88\u8017\u4e0e\u654c\u4eba\u8840\u91cf\u7b49\u540c\u7684\u91d1\u94b1\u3002";
    public String wrappedLines[];
    /**
     * Unit slot acting in the execution phase. It also selects which commandArgs entry startSkill,
     * finishSkill and draw read.
     */
    public int actorIndex;
    public boolean actorReady;
    public boolean skillListOpen;
    /**
     * Number of skill rows shown at once.
     */
    public int visibleRows = 4;
    public int scrollOffset;
    public int listCount;
    public int selectedRow;
    public int listSkillIds[];
    public boolean inventoryOpen;
    public int chosenItemIndex;
    public int menuDx[];
    public int menuDy[];
    public int menuIcons[];
    public Vector popups;
    public boolean popupsPending;
    /**
     * Result page index: 0 experience, 1 drops and gold, 2 level-ups, 3 learned skills, 4 leave
     * without rewards.
     */
    public int resultMode;
    public int expGained[];
    public int moneyGained;
    public Item rewardItems[];

    static
    {
        preloadAnimIds = new int[] {0, 5, 6, 29, 30};
        // Both entries of the gold menu cost 500.
        goldCosts = new int[] {500, 500};
        menuTexts = new String[] {
            "\u5168\u5458\u6ee1\u8840\uff0c\u4f7f\u7528\u4e0d\u8017\u56de\u5408\u6570", "\u5168\u5458\u6ee1\u9b54\uff0c\u4f7f\u7528\u4e0d\u8017\u56de\u5408\u6570"
        };
        // Labels for the five command menu entries.
        String commandNames[] = {
            "\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u5546\u57ce", "\u4e7e\u5764\u4e00\u63b7"
        };
    }
}
